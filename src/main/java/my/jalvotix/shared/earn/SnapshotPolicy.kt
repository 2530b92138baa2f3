package my.jalvotix.shared.earn

/**
 * Client-side light dedup of camera frames. Pure: the caller supplies the
 * frame's sharpness, mean luma and difference hash distance, and the policy
 * decides whether to keep it. The thresholds for luma, sharpness and hash
 * distance are constants here rather than part of [CaptureConfig].
 */
class SnapshotPolicy(private val config: CaptureConfig) {

    /** Whether the speed-dependent capture interval from the config has elapsed. */
    fun due(nowMs: Long, lastTakenMs: Long, speedKmh: Double = 0.0): Boolean =
        nowMs - lastTakenMs >= config.intervalSecAt(speedKmh) * 1000L

    /**
     * Before analyzing a frame: whether it is wanted at all, i.e. the speed is
     * high enough or the maximum time without a snapshot has passed.
     */
    fun wantedNow(nowMs: Long, lastKeptMs: Long, speedKmh: Double): Boolean =
        speedKmh >= config.minSpeedKmh || overdue(nowMs, lastKeptMs)

    /**
     * The max-interval escape hatch does not wait for the quality checks: an
     * overdue frame is always kept.
     */
    fun decide(
        nowMs: Long,
        lastKeptMs: Long,
        speedKmh: Double,
        luma: Double,
        sharpness: Double,
        hashDistance: Int?,
    ): SnapshotDecision {
        // Checked first so the max-interval rule overrides both the stationary check and the
        // quality checks.
        if (overdue(nowMs, lastKeptMs)) return SnapshotDecision.Keep
        // Speed is checked before the quality filters, so a slow frame is always reported as
        // stationary, never as dark or blurred.
        if (speedKmh < config.minSpeedKmh) return SnapshotDecision.Skip(SkipReasons.Stationary)
        // With the filters off, every frame that is moving fast enough is kept.
        if (!config.qualityFilters) return SnapshotDecision.Keep
        if (luma < DARK_LUMA) return SnapshotDecision.Skip(SkipReasons.Dark)
        if (sharpness < BLUR_VARIANCE) return SnapshotDecision.Skip(SkipReasons.Blurred)
        // A null distance means there is nothing to compare against, so the frame is never Same. A
        // distance of 0 to 2 bits counts as a duplicate.
        if (hashDistance != null && hashDistance <= SAME_BITS) return SnapshotDecision.Skip(SkipReasons.Same)

        return SnapshotDecision.Keep
    }

    /**
     * For example, 30 s converts to 30000 ms, so a frame 30000 ms after the last kept one is
     * overdue.
     */
    private fun overdue(nowMs: Long, lastKeptMs: Long): Boolean =
        nowMs - lastKeptMs >= config.maxSecondsWithoutSnapshot * 1000L

    companion object {
        const val DARK_LUMA = 12.0
        const val SAME_BITS = 2

        const val BLUR_VARIANCE = 12.0
    }
}
