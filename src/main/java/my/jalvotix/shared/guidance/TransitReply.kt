/*
 * Serializable transit boarding reply; every field has a default, so decoding accepts objects
 * missing any key.
 */
package my.jalvotix.shared.guidance

import kotlinx.serialization.Serializable

@Serializable
data class TransitReply(
    val line: String = "",
    val headsign: String? = null,
    val stops: Int? = null,
    val from: String? = null,
)
