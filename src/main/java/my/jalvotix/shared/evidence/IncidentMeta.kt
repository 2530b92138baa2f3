/*
 * Serializable incident record whose omitted fields default to reason "manual", stills available,
 * and no stills.
 */
package my.jalvotix.shared.evidence

import kotlinx.serialization.Serializable

@Serializable
data class IncidentMeta(
    val id: String,
    val startedMs: Long,
    val reason: String = "manual",
    val stillsAvailable: Boolean = true,
    val stills: List<Still> = emptyList(),
)
