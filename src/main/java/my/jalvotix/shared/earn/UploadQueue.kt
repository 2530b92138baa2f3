package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Queue of pending uploads: keeps their order within a trip, retries with a limit and expires clips. */
class UploadQueue(
    initial: List<UploadItem> = emptyList(),
    failed: Int = 0,
) {
    private val items = initial.toMutableList()
    private var failed = failed

    @Serializable
    data class Saved(val items: List<UploadItem> = emptyList(), val failed: Int = 0)

    fun add(item: UploadItem) {
        /**
         * Items with a duplicate id are ignored, so adding the same job again is harmless.
         */
        if (items.none { it.id == item.id }) items += item
    }

    fun all(): List<UploadItem> = items.toList()

    fun counts(): UploadCounts = UploadCounts(
        waiting = items.size,
        failed = failed,
        // Clips don't count towards the number of trips.
        waitingSessions = items.filter { it.kind != UploadKinds.DriverClip && it.kind != UploadKinds.TripClip }.map { it.sessionId }.distinct().size,
    )

    /** What to try now. A trip's start (or bug report) goes first; its end waits until
     *  everything else of the trip, except snapshots and clips, has gone. */
    fun next(nowMs: Long, allow: (UploadItem) -> Boolean = { true }): UploadItem? = items.firstOrNull { job ->
        job.nextAtMs <= nowMs && allow(job) && when (job.kind) {
            UploadKinds.BugReport, UploadKinds.Start -> true
            UploadKinds.End -> !startPending(job.sessionId) && !othersPending(job)
            else -> !startPending(job.sessionId)
        }
    }

    /**
     * Null when the queue is empty.
     */
    fun nextDueAt(): Long? = items.minOfOrNull { it.nextAtMs }

    fun report(id: String, outcome: UploadOutcome, nowMs: Long): List<UploadItem> {
        // An unknown id, for example one already expired, changes nothing.
        val job = items.firstOrNull { it.id == id } ?: return emptyList()
        return when (outcome) {
            UploadOutcome.Done -> {
                items -= job
                listOf(job)
            }
            UploadOutcome.NeedsSignIn -> {
                // Waiting for the driver to sign in isn't a failure — no attempt is counted.
                items[items.indexOf(job)] = job.copy(nextAtMs = nowMs + SIGN_IN_WAIT_MS)
                emptyList()
            }
            is UploadOutcome.Paused -> {
                // A pause isn't a failure either; the wait is clamped to between 5 seconds and the retry ceiling.
                items[items.indexOf(job)] =
                    job.copy(nextAtMs = nowMs + outcome.waitMs.coerceIn(5_000, MAX_RETRY_MS))
                emptyList()
            }
            // A retry with a reason keeps that reason as the job's last failure.
            is UploadOutcome.RetryFor -> retried(job, outcome.reason, nowMs)
            UploadOutcome.Retry -> retried(job, "", nowMs)
            is UploadOutcome.Rejected -> giveUp(
                job,
                includeSession = job.kind == UploadKinds.Start || job.kind == UploadKinds.BugReport,
            )
        }
    }

    /** Retries with a doubling wait; after MAX_ATTEMPTS tries the job counts as failed. */
    private fun retried(job: UploadItem, reason: String, nowMs: Long): List<UploadItem> {
        val attempts = job.attempts + 1
        // The 150th failed try gives up instead of scheduling another.
        if (attempts >= MAX_ATTEMPTS) return giveUp(job, includeSession = false)
        // Replacing the job in place keeps its position, so the order within a trip is preserved.
        items[items.indexOf(job)] = job.copy(
            attempts = attempts,
            nextAtMs = nowMs + backoffMs(attempts),
            lastFailure = reason.ifBlank { job.lastFailure },
        )
        return emptyList()
    }

    private fun giveUp(job: UploadItem, includeSession: Boolean): List<UploadItem> {
        // Rejecting a start or bug report drops the whole trip, because its other jobs would
        // otherwise wait on that start forever.
        val gone = if (includeSession) items.filter { it.sessionId == job.sessionId } else listOf(job)
        items -= gone.toSet()
        failed += gone.size
        return gone
    }

    /** Clips expire by age and then count as failed. Trip clips are held TRIP_HOLD_DAYS;
     *  other clips use holdDays. Jobs that aren't clips aren't touched. */
    fun expire(nowMs: Long, holdDays: Int): List<UploadItem> {
        val gone = items.filter { job ->
            UploadKinds.isClip(job.kind) &&
                ClipPolicy.expired(
                    job.createdMs, nowMs,
                    if (job.kind == UploadKinds.TripClip) TRIP_HOLD_DAYS else holdDays,
                )
        }
        // Returns early so that nothing is removed and the failed count stays the same when no
        // clip has expired.
        if (gone.isEmpty()) return emptyList()
        items -= gone.toSet()
        failed += gone.size
        return gone
    }

    private fun startPending(sessionId: String): Boolean =
        items.any { it.sessionId == sessionId && (it.kind == UploadKinds.Start || it.kind == UploadKinds.BugReport) }

    private fun othersPending(job: UploadItem): Boolean =
        items.any { it.sessionId == job.sessionId && it.id != job.id && it.kind != UploadKinds.End && it.kind != UploadKinds.Snapshot && !UploadKinds.isClip(it.kind) }

    fun toJson(): String = json.encodeToString(Saved.serializer(), Saved(items.toList(), failed))

    companion object {
        /** How long trip clips are held, in days. */
        const val TRIP_HOLD_DAYS = 30

        const val FIRST_RETRY_MS = 10_000L
        const val MAX_RETRY_MS = 600_000L

        /** How many tries before a job counts as failed. */
        const val MAX_ATTEMPTS = 150

        /** How long a job waits after an upload asks for a sign-in. */
        const val SIGN_IN_WAIT_MS = 15_000L

        // Attempt 1 waits 10 s, then 20, 40, 80, 160 and 320 s; from attempt 7 on the wait is
        // capped at 600 s. Doubling stops at the ceiling, so a large count can't overflow.
        fun backoffMs(attempts: Int): Long {
            var ms = FIRST_RETRY_MS
            repeat(attempts - 1) { if (ms < MAX_RETRY_MS) ms *= 2 }
            return minOf(ms, MAX_RETRY_MS)
        }

        fun fromJson(text: String?): UploadQueue {
            if (text.isNullOrBlank()) return UploadQueue()
            return try {
                val saved = json.decodeFromString(Saved.serializer(), text)
                UploadQueue(saved.items, saved.failed)
            } catch (e: Exception) {
                UploadQueue()
            }
        }

        private val json = Json {
            // Unknown keys are skipped, so saved text that has extra fields still loads.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
