package my.jalvotix.shared.trips

/**
 * Per-trip rollup: distance in meters, duration in seconds, start and end times, the start
 * ([sl], [so]) and end ([el], [eo]) coordinates, and an optional [path] text.
 */
data class TripSummary(
    val distanceM: Long,
    val durationS: Long,
    val startedMs: Long,
    val endedMs: Long,
    val sl: Double,
    val so: Double,
    val el: Double,
    val eo: Double,
    val path: String?,
)
