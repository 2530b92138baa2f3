/*
 * Immutable trip record; as a data class, it gets equality, copy and component functions from
 * these fields.
 */
package my.jalvotix.shared.trips

import kotlinx.serialization.json.JsonElement

data class Trip(
    val id: String,
    val title: String?,
    val plan: JsonElement?,
    val distanceM: Long,
    val durationS: Long,
    val startedMs: Long,
    val endedMs: Long,
    val sl: Double?,
    val so: Double?,
    val el: Double?,
    val eo: Double?,
    val path: String?,
)
