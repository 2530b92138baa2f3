package my.jalvotix.shared.guidance

import kotlinx.serialization.Serializable

/**
 * The structured routing payload: the encoded geometry plus the maneuvers with their
 * vertex indices and the lane / `sign` extras. [prepareRoute] turns it into the
 * guidance-ready [PreparedRoute].
 */
@Serializable
data class RouteReply(
    val geometry: String,
    val geometryPrecision: Int = 6,
    val meters: Double? = null,
    val seconds: Double? = null,
    val maneuvers: List<ManeuverReply> = emptyList(),
)
