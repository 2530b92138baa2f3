package my.jalvotix.shared.earn

/**
 * On-device turn detector.
 *
 * Fires from the heading change alone: a turn is reported when the heading moves by at least the
 * configured angle within the lookback window. Stateful and time-injected ([tMs] from the
 * telemetry timestamp), so it is testable without a platform.
 */
class TurnDetector(private val config: CaptureConfig) {
    class Sample(val tMs: Long, val heading: Double)

    private val window = ArrayDeque<Sample>()
    private val fired = ArrayDeque<Long>()   // fire times, for the rolling per-minute cap
    private var lastFiredMs: Long? = null

    /** Returns true when this fix completes a turn. */
    fun offer(tMs: Long, heading: Double?, speedKmh: Double): Boolean {
        if (!config.turnOn) return false
        // A slow fix or missing, NaN or negative heading empties the window, so a turn never spans
        // such a gap.
        if (speedKmh < config.turnMinSpeedKmh || heading == null || heading.isNaN() || heading < 0.0) {
            window.clear()
            return false
        }
        // Folds headings past a full circle, e.g. 370 becomes 10.
        val h = heading % 360.0
        val sample = Sample(tMs, h)

        // Drop samples outside the lookback window (too old or later than this fix).
        while (window.isNotEmpty() &&
            (window.first().tMs < tMs - config.turnWindowMs || window.first().tMs > tMs)
        ) {
            window.removeFirst()
        }
        // The reference is the oldest in-window sample, read before this fix is added.
        val first = if (window.isEmpty()) null else window.first()
        window.addLast(sample)

        // Fires when the change reaches the angle exactly, not only above it.
        if (first != null && !(angleBetween(first.heading, h) < config.turnAngle)) {
            val last = lastFiredMs
            // Only a fix 0 to turnMinGapMs after the last fire is suppressed; an earlier timestamp
            // is not.
            if (last != null && tMs - last in 0 until config.turnMinGapMs) return false
            // A fire exactly 60 s old no longer counts toward the cap.
            while (fired.isNotEmpty() && fired.first() <= tMs - 60_000L) fired.removeFirst()
            if (fired.size < config.turnPerMinute) {
                fired.addLast(tMs)
                lastFiredMs = tMs
                window.clear()
                window.addLast(sample)   // seed the next turn's reference
                return true
            }
        }
        return false
    }

    /** Clears all state. */
    fun reset() {
        window.clear(); fired.clear(); lastFiredMs = null
    }

    companion object {
        fun angleBetween(a: Double, b: Double): Double {
            // Kotlin % keeps the sign, hence +360. Example: a=10, b=350 gives -340, then 20.
            val d = ((a - b) % 360.0 + 360.0) % 360.0
            return if (d > 180.0) 360.0 - d else d
        }
    }
}
