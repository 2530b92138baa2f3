package my.jalvotix.shared.earn

/**
 * A drive session's state machine, as plain data in and plain data out.
 *
 * Callers report device link changes through [setInput] and drive the session
 * through [start] and [end]. The controller only records what it was told,
 * and [snapshot]/[restore] persist it as plain values.
 *
 * Time comes in through [clock] (an injected `() -> Long`, epoch
 * milliseconds). Every interval boundary uses a single value: the latest
 * timestamp the controller has accepted ([lastMs]).
 */
public class SessionController(
    private val clock: () -> Long,
    private val newId: () -> String,
    private val requiredWhenEarning: Set<Input> = setOf(Input.Gps, Input.Camera),
) {
    public var state: SessionState = SessionState.Idle
        private set
    public var sessionId: String? = null
        private set
    public var earning: Boolean = false
        private set
    public var startedMs: Long = 0
        private set
    private var lastMs: Long = 0
    private val closed = mutableListOf<Interval>()
    private val open = mutableMapOf<Input, OpenInterval>()
    public var routeId: String? = null
        private set
    public var view: DriveView = DriveView.Map
        private set
    private var report: EndReport? = null

    /**
     * Starts a drive. [facts] is checked first ([checkReadiness]), then the
     * session is opened. A second [start] while this one is still running
     * returns [StartResult.AlreadyActive] without touching anything — the
     * first session stands. While ending, [StartResult.Busy] is returned.
     */
    public fun start(
        earning: Boolean,
        facts: ReadinessFacts,
        minFreeStorageMb: Int = MIN_FREE_STORAGE_MB,
    ): StartResult {
        // The running states are Active and Interrupted. Both cases return the existing id and
        // leave the current session unchanged.
        if (running) return StartResult.AlreadyActive(sessionId!!)
        if (state == SessionState.Ending) return StartResult.Busy
        val gate = checkReadiness(earning, facts, minFreeStorageMb)
        if (!gate.ready) return StartResult.Blocked(gate.blockers)
        // A start from Preparing or UploadPending can still carry the previous session's intervals
        // and report, so they are cleared before the new session is filled in.
        closed.clear()
        open.clear()
        report = null
        sessionId = newId()
        this.earning = earning
        // stamp() never moves lastMs backwards. If lastMs is 1_000 and the clock reads 900, the
        // session starts at 1_000.
        startedMs = stamp()
        routeId = null
        view = DriveView.Map
        // begin() reads lastMs, which stamp() has just set, so both first intervals start at
        // exactly startedMs. A non-earning session may open Camera as interrupted; with no
        // required inputs, that never makes the state Interrupted.
        open[Input.Gps] = begin(Input.Gps, facts.gpsReady && facts.locationPermission)
        open[Input.Camera] = begin(Input.Camera, facts.cameraPermission && facts.cameraReady)
        // refresh() returns early unless the state is running, so the state must be set before
        // calling it.
        state = SessionState.Active
        refresh()
        return StartResult.Started(sessionId!!)
    }

    /**
     * Records one link's availability change: the current interval of
     * [input] is closed and one with the new status is opened. Calls with no
     * running session, for an input without an open interval, or with
     * unchanged availability are ignored.
     */
    public fun setInput(input: Input, available: Boolean, reason: String? = null) {
        if (!running) return
        val current = open[input] ?: return
        val wanted = if (available) INTERVAL_OK else INTERVAL_INTERRUPTED
        if (current.status == wanted) return
        // stamp() must run before begin(), which reads lastMs. That makes the new interval start
        // exactly where the closed one ends.
        val now = stamp()
        close(input, current, now)
        open[input] = begin(input, available, reason)
        refresh()
    }

    /** Records which route the driver picked, if any. */
    public fun setRoute(id: String?) {
        if (!running) return
        routeId = id
    }

    /** Records which view the driver is on. */
    public fun setView(v: DriveView) {
        if (!running) return
        view = v
    }

    /**
     * Bumps [lastMs] while running so a later [restore] can tell how long
     * the process was gone. Does not change any interval status.
     */
    public fun heartbeat() {
        if (!running) return
        stamp()
    }

    /** Moves an idle or upload-pending controller into [SessionState.Preparing]. */
    public fun beginPreparing() {
        if (state == SessionState.Idle || state == SessionState.UploadPending) {
            state = SessionState.Preparing
        }
    }

    /** Returns from [SessionState.Preparing] to idle. */
    public fun cancelPreparing() {
        if (state == SessionState.Preparing) state = SessionState.Idle
    }

    /** Milliseconds since the session started, up to its end once it has ended. */
    public fun elapsedMs(): Long {
        if (sessionId == null) return 0
        val r = report
        if (r != null) return r.endedMs - startedMs
        // The larger of the clock and lastMs is used, so a clock that steps back never shrinks the
        // elapsed time, and the result is never negative.
        return maxOf(0, maxOf(clock(), lastMs) - startedMs)
    }

    /**
     * Closes every open interval, produces the [EndReport], and moves to
     * [SessionState.Ending]. Returns the same report again if called twice.
     */
    public fun end(): EndReport? {
        // After forget() the state is Idle and the report is null, so a late call returns null.
        if (state == SessionState.Ending || state == SessionState.UploadPending) return report
        if (!running) return null
        val now = stamp()
        // Every open interval ends at the same `now`, which also becomes endedMs.
        for ((input, interval) in open.toMap()) close(input, interval, now)
        open.clear()
        val r = EndReport(sessionId!!, earning, startedMs, now, intervals())
        report = r
        state = SessionState.Ending
        return r
    }

    /** Moves an ending session to upload-pending, or clears it when nothing is left to upload. */
    public fun endAcknowledged(pendingUploads: Int) {
        if (state != SessionState.Ending) return
        if (pendingUploads > 0) {
            state = SessionState.UploadPending
        } else {
            forget()
        }
    }

    /** Clears the ended session once its final upload batch has drained. */
    public fun uploadsDrained() {
        if (state == SessionState.UploadPending) forget()
    }

    /** The session's closed intervals, ordered by start and kind. */
    public fun intervals(): List<Interval> = closed.sortedWith(compareBy({ it.startMs }, { it.kind }))

    /** Milliseconds one link spent in one status so far (open portion counted up to now). */
    public fun runningMs(input: Input): Long = spentMs(input, INTERVAL_OK)

    public fun interruptedMs(input: Input): Long = spentMs(input, INTERVAL_INTERRUPTED)

    /** Reasons for whichever required inputs are currently down. */
    public fun interruptionReasons(): List<String> =
        required.sortedBy { it.ordinal }.mapNotNull { input ->
            open[input]?.takeIf { it.status == INTERVAL_INTERRUPTED }?.reason
        }

    /**
     * Recomputes the running state: interrupted while any required input
     * has an interrupted open interval, active otherwise.
     */
    private fun refresh() {
        if (!running) return
        // When not earning, required is empty, so the state stays Active whatever the links
        // report.
        state = if (required.any { open[it]?.status == INTERVAL_INTERRUPTED }) {
            SessionState.Interrupted
        } else {
            SessionState.Active
        }
    }

    private fun begin(
        input: Input,
        available: Boolean,
        reason: String? = null,
    ): OpenInterval =
        if (available) {
            OpenInterval(input.wire, INTERVAL_OK, lastMs)
        } else {
            OpenInterval(input.wire, INTERVAL_INTERRUPTED, lastMs, reason ?: Reasons.defaultFor(input))
        }

    private fun close(input: Input, o: OpenInterval, endMs: Long) {
        // Zero-length spans are dropped, for example two changes within the same millisecond. The
        // open interval is discarded without a row.
        if (endMs <= o.startMs) return
        // When the last interval of this input ends exactly where this one
        // starts with the same status and reason, extend it instead of
        // adding a second row.
        val last = closed.indexOfLast { it.kind == input.wire }
        // indexOfLast gives -1 when this input has no row yet, and getOrNull(-1) is null.
        val prev = closed.getOrNull(last)
        if (prev != null && prev.endMs == o.startMs &&
            prev.status == o.status && prev.reason == o.reason
        ) {
            closed[last] = prev.copy(endMs = endMs)
        } else {
            closed += Interval(o.kind, o.status, o.startMs, endMs, o.reason)
        }
    }

    private val required: Set<Input>
        get() = if (earning) requiredWhenEarning else emptySet()

    private val running: Boolean
        get() = state == SessionState.Active || state == SessionState.Interrupted

    private fun stamp(): Long {
        lastMs = maxOf(clock(), lastMs)
        return lastMs
    }

    private fun spentMs(input: Input, status: String): Long {
        // This is a read-only view of "now"; lastMs is not advanced here.
        val now = maxOf(clock(), lastMs)
        var total = 0L
        for (interval in closed) {
            if (interval.kind == input.wire && interval.status == status) total += interval.endMs - interval.startMs
        }
        val open = open[input]
        if (open != null && open.status == status) total += maxOf(0, now - open.startMs)
        return total
    }

    private fun forget() {
        // startedMs and lastMs are kept. lastMs keeps later stamps monotonic across sessions, and
        // elapsedMs() returns 0 once sessionId is null.
        state = SessionState.Idle
        sessionId = null
        earning = false
        routeId = null
        view = DriveView.Map
        closed.clear()
        open.clear()
        report = null
    }

    /** The controller's full state as plain data. */
    public fun snapshot(): SessionSnapshot =
        SessionSnapshot(
            state = state,
            sessionId = sessionId,
            earning = earning,
            startedMs = startedMs,
            lastMs = lastMs,
            closed = closed.toList(),
            open = open.values.sortedBy { it.kind },
            routeId = routeId,
            view = view,
            report = report,
        )

    public companion object {
        /**
         * Longest gap since the last accepted timestamp that [restore]
         * bridges without marking running inputs as interrupted.
         */
        public const val RESTART_GAP_MS: Long = 5_000

        /**
         * Rebuilds a controller from a persisted snapshot. If a running
         * session was gone longer than [RESTART_GAP_MS] since
         * [SessionSnapshot.lastMs], every open "ok" interval is closed at
         * [SessionSnapshot.lastMs] and reopened as interrupted with reason
         * "app_restarted".
         */
        public fun restore(
            snapshot: SessionSnapshot,
            clock: () -> Long,
            newId: () -> String,
            requiredWhenEarning: Set<Input> = setOf(Input.Gps, Input.Camera),
        ): SessionController {
            val c = SessionController(clock, newId, requiredWhenEarning)
            c.state = snapshot.state
            c.sessionId = snapshot.sessionId
            c.earning = snapshot.earning
            c.startedMs = snapshot.startedMs
            c.lastMs = snapshot.lastMs
            c.routeId = snapshot.routeId
            c.view = snapshot.view
            c.report = snapshot.report
            c.closed.addAll(snapshot.closed)
            for (o in snapshot.open) {
                // first() throws if a stored kind matches no Input wire value.
                c.open[Input.entries.first { it.wire == o.kind }] = o
            }
            // Only while running; an ended session is restored untouched.
            if (c.running && clock() - snapshot.lastMs > RESTART_GAP_MS) {
                val boundary = snapshot.lastMs
                for ((input, open) in c.open.toMap()) {
                    if (open.status == INTERVAL_OK) {
                        // An interval that opened at lastMs closes with zero length and leaves no
                        // row. Its replacement still starts at the boundary.
                        c.close(input, open, boundary)
                        c.open[input] =
                            OpenInterval(
                                open.kind,
                                INTERVAL_INTERRUPTED,
                                boundary,
                                Reasons.AppRestarted,
                            )
                    }
                }
                // This runs after the reopened intervals took the old lastMs as their start, so
                // the missing time lands in the interrupted intervals.
                c.lastMs = maxOf(clock(), c.lastMs)
                c.refresh()
            }
            return c
        }
    }
}
