package my.jalvotix.shared.adas

/**
 * One thing the detector found in the current frame. Boxes are the detector's
 * normalised top-left (x,y) + size (w,h).
 */
data class Thing(
    val label: String,
    val score: Double,
    var x: Double, var y: Double, var w: Double, var h: Double,
    /** Resolved kind; mutable so it can be changed in place. */
    var kind: String,
    var bike: String? = null,
    /** Whether this thing was inferred rather than detected directly. */
    var inferred: Boolean = false,
    /** Metric distance to this target (metres), or null when absent. Feeds the
     *  per-track [DistanceFilter]. */
    var distance: Double? = null,
    /** Linked thing; the tracker's smoothed output leaves it null. */
    internal var riderOf: Thing? = null,
    /** Colour measurements; null when not available. */
    val navy: Double? = null,
    val hivis: Double? = null,
    val white: Double? = null,
) {
    /** Per-detection distance σ (m). Null makes the tracker use a fixed 0.15. */
    var distSigma: Double? = null
}
