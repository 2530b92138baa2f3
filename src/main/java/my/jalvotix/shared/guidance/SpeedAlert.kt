package my.jalvotix.shared.guidance

/**
 * Over-limit hysteresis: alert only after the driver holds more than 5 km/h over for
 * [SpeedLimits.HOLD_MS], and repeat no faster than once per [SpeedLimits.REPEAT_MS].
 * Under the limit the hold timer resets.
 */
class SpeedAlert {
    /**
     * Start time of the current over-limit run; null while at or under the limit.
     */
    private var since: Long? = null
    /**
     * Halved so that now - last cannot overflow, and the first alert is never held back by the
     * repeat gap.
     */
    private var last: Long = Long.MIN_VALUE / 2

    /** Returns (over, chime): whether the overlay should flag 'over', and whether to chime now. */
    fun step(kmh: Int, limit: Int?, now: Long): Pair<Boolean, Boolean> {
        if (limit == null || limit <= 0 || kmh <= limit + SpeedLimits.OVER_KMH) {
            since = null
            return false to false
        }
        val held = since ?: now.also { since = it }
        // Example: over from t=0 chimes at 3000, then no earlier than 48000.
        val fired = now - held >= SpeedLimits.HOLD_MS && now - last >= SpeedLimits.REPEAT_MS
        if (fired) last = now
        return true to fired
    }
}
