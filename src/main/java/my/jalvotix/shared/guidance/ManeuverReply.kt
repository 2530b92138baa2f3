package my.jalvotix.shared.guidance

import kotlinx.serialization.Serializable

/**
 * One maneuver in a route reply.
 *  - beginIndex/endIndex: offsets into the decoded geometry.
 *  - meters, seconds, type come straight off the wire.
 */
@Serializable
data class ManeuverReply(
    val type: Int,
    val meters: Double,
    val seconds: Double,
    val beginIndex: Int,
    val endIndex: Int,
    val streetNames: List<String> = emptyList(),
    /** Exit number for roundabout maneuvers. */
    val roundaboutExit: Int? = null,
    val transit: TransitReply? = null,
    /** Lane guidance for this maneuver. */
    val lanes: List<LaneReply>? = null,
    /** Sign for this maneuver. */
    val sign: SignReply? = null,
)
