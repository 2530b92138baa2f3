package my.jalvotix.shared.guidance

object SpeedLimits {
    /** Alert only when exceeding the limit by more than this (km/h). */
    const val OVER_KMH = 5

    /** Sustain time before the first alert (ms). */
    const val HOLD_MS = 3_000L

    /** Minimum time between repeat chimes while still over (ms). */
    const val REPEAT_MS = 45_000L

    /**
     * Active posted limit at route fraction [progress] (tolerates a small start/end overlap), else null.
     */
    fun at(segments: List<LimitSegment>, progress: Double): Int? {
        if (!progress.isFinite()) return null
        // The 0.0015 tolerance lets neighbouring spans overlap; the first match wins, so after
        // clean() the earlier span owns a shared boundary.
        return segments.firstOrNull { progress >= it.from - 0.0015 && progress <= it.to + 0.0015 }?.kph
    }

    /**
     * Drops spans with non-finite bounds or kph outside 5..200, clamps spans to [0, 1] and
     * keeps them ascending and non-overlapping, at most 400 of them.
     */
    fun clean(raw: List<LimitSegment>): List<LimitSegment> {
        val out = ArrayList<LimitSegment>()
        val valid = raw.filter {
            it.from.isFinite() && it.to.isFinite() && it.kph in 5..200
        }.sortedBy { it.from }
        // End of the last kept span; later spans are trimmed to start here, so overlaps go to the
        // earlier span.
        var cursor = 0.0
        for (s in valid) {
            val a = maxOf(cursor, s.from.coerceIn(0.0, 1.0))
            val b = s.to.coerceIn(0.0, 1.0)
            // Spans that are empty or fully covered by earlier ones are dropped.
            if (b - a <= 0) continue
            out += LimitSegment(a, b, s.kph)
            cursor = b
            if (out.size >= 400) break
        }
        return out
    }
}
