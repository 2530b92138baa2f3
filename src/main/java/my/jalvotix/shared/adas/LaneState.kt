/*
 * Smoothed lane estimate from LaneTracker: offset, width, confidence, crossing time, steering
 * hint, edges.
 */
package my.jalvotix.shared.adas

data class LaneState(
    val offset: Double,
    val width: Double,
    val centre: Double,
    val confidence: Double,
    val tlc: Double,
    val edge: Double,
    val steer: String?,
    val left: Segment2?,
    val right: Segment2?,
)
