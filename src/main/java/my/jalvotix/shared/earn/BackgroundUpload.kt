package my.jalvotix.shared.earn

/**
 * How a background run settles, and which jobs exist at all.
 */
object BackgroundUpload {

    /** Time limit for one run. */
    const val RUN_LIMIT_MS = 8 * 60_000L

    /** After this many runs a job finishes whatever the queue looks like. */
    const val MAX_RUNS = 8

    fun end(step: BackgroundStep, wifiJob: Boolean, timedOut: Boolean, runs: Int): JobEnd = when {
        // Checked first, so after MAX_RUNS a job finishes even with items sendable.
        runs >= MAX_RUNS -> JobEnd.Finish
        step == BackgroundStep.Drained || step == BackgroundStep.NoAccess -> JobEnd.Finish
        // Gated items retry only on the wifi job; other jobs finish.
        step == BackgroundStep.Blocked && wifiJob -> JobEnd.Again
        step == BackgroundStep.Blocked -> JobEnd.Finish
        step == BackgroundStep.Backoff || timedOut || step == BackgroundStep.Sending -> JobEnd.Again
        else -> JobEnd.Finish
    }

    /** Which jobs the waiting work needs. The first flag is set by items that are neither
     *  snapshots nor clips, by snapshots unless [wifiOnly], and by clips if [clipsOnMobile].
     *  The second is set by any clip, and by snapshots when [wifiOnly]. */
    fun jobsWanted(
        items: List<UploadItem>,
        wifiOnly: Boolean,
        clipsOnMobile: Boolean = false,
    ): Pair<Boolean, Boolean> {
        val hasClip = items.any { UploadKinds.isClip(it.kind) }
        val hasSnapshot = items.any { it.kind == UploadKinds.Snapshot }
        val hasOther = items.any { it.kind != UploadKinds.Snapshot && !UploadKinds.isClip(it.kind) }
        // Example: only a clip, wifiOnly true, clipsOnMobile false gives (false, true).
        return Pair(
            hasOther || (hasSnapshot && !wifiOnly) || (hasClip && clipsOnMobile),
            hasClip || (hasSnapshot && wifiOnly),
        )
    }

    /**
     * What one run looked at first, which is everything the job needs to know: an empty
     * queue, no bearer, something sendable under [allow], something sendable only without
     * [allow], or nothing sendable yet.
     */
    fun step(queue: UploadQueue, nowMs: Long, hasBearer: Boolean, allow: (UploadItem) -> Boolean): BackgroundStep = when {
        // Checked before the bearer, so an empty queue is Drained even without one.
        queue.counts().waiting == 0 -> BackgroundStep.Drained
        !hasBearer -> BackgroundStep.NoAccess
        // Trying allow first means Blocked only when the gate alone holds items back.
        queue.next(nowMs, allow) != null -> BackgroundStep.Sending
        queue.next(nowMs) != null -> BackgroundStep.Blocked
        else -> BackgroundStep.Backoff
    }
}
