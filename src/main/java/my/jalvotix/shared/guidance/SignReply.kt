/*
 * Serializable sign payload; every field has a default, so absent keys decode as null or empty
 * lists.
 */
package my.jalvotix.shared.guidance

import kotlinx.serialization.Serializable

@Serializable
data class SignReply(
    val number: String? = null,
    val branch: List<String> = emptyList(),
    val toward: List<String> = emptyList(),
    val name: String? = null,
)
