package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.Line

/** A route made ready to drive: decoded line, maneuvers, fixed summary. */
class PreparedRoute(
    val line: Line,
    val maneuvers: List<Maneuver>,
    val meters: Double,
    val seconds: Double,
    /** Source geometry string. */
    val geometry: String,
)
