package my.jalvotix.shared.dashcam

/**
 * A past incident window as a contiguous run of continuous-loop segments.
 * seekS/eventS are where, and in which segment, the incident itself begins.
 */
data class EventClip(val segments: List<Segment>, val seekS: Int, val eventS: Int)
