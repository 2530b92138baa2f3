package my.jalvotix.shared.guidance

import kotlinx.serialization.Serializable

/**
 * Lane guidance for a maneuver, as `directions`, `active` and `valid` values.
 */
@Serializable
data class LaneReply(val directions: Int = 0, val active: Int = 0, val valid: Int = 0)
