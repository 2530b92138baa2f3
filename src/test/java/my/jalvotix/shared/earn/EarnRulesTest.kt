/*
 * Tests the earning-mode rules with time given by the now field. SessionController runs a session
 * from readiness checks through interruptions and per-input intervals to end, acknowledgement and
 * upload drain, and can be restored from a snapshot. UploadQueue orders, retries, rejects and
 * expires uploads, and BackgroundUpload turns its state into job steps. Further tests cover clip
 * sampling and network waits, GPS thinning, turn detection, snapshot timing and image metrics,
 * heat and upload tokens, and capture config parsing. Because time is injected, intervals, backoff
 * and expiry come out as exact numbers.
 */
package my.jalvotix.shared.earn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EarnRulesTest {
    /**
     * Starting at 1,000,000 makes every interval bound 1,000,000 plus the offset moved through.
     */
    private var now = 1_000_000L
    private val ready = ReadinessFacts(true, true, true, true, true, true, 1_000, false)

    /**
     * Hands out "s1" then "s2". A third session id would make the iterator throw.
     */
    private fun controller(ids: Iterator<String> = listOf("s1", "s2").iterator()) =
        SessionController({ now }, { ids.next() })

    @Test
    fun sessionStartsOnceBlocksAndEndsWithItsIntervals() {
        val c = controller()
        val blocked = c.start(true, ready.copy(signedIn = false, cameraPermission = false, freeStorageMb = 10))
        // Blockers come back in a fixed order, not in the order the facts were passed.
        assertEquals(StartResult.Blocked(listOf("sign_in", "camera_permission", "storage")), blocked)
        assertEquals(StartResult.Started("s1"), c.start(true, ready))
        // A second start while active answers the running session's id instead of starting
        // another.
        assertEquals(StartResult.AlreadyActive("s1"), c.start(true, ready))
        now += 10_000
        c.setInput(Input.Camera, false, Reasons.Overheated)
        assertEquals(SessionState.Interrupted, c.state)
        assertEquals(listOf(Reasons.Overheated), c.interruptionReasons())
        now += 5_000
        c.setInput(Input.Camera, true)
        assertEquals(SessionState.Active, c.state)
        now += 5_000
        val r = c.end()!!
        // After end, and before the end is acknowledged, new starts are refused as busy.
        assertEquals(StartResult.Busy, c.start(true, ready))
        assertEquals(20_000L, r.endedMs - r.startedMs)
        // GPS ran the whole 20 s. Camera splits into ok 0–10 s, interrupted 10–15 s with its
        // reason, then ok 15–20 s.
        assertEquals(
            listOf(
                Interval("camera", "ok", 1_000_000, 1_010_000),
                Interval("gps", "ok", 1_000_000, 1_020_000),
                Interval("camera", "interrupted", 1_010_000, 1_015_000, "overheated"),
                Interval("camera", "ok", 1_015_000, 1_020_000),
            ),
            r.intervals,
        )
        // Camera ran 10 s + 5 s = 15 s; the interrupted span is left out.
        assertEquals(15_000L, c.runningMs(Input.Camera))
        c.endAcknowledged(2)
        // The session waits on uploads until uploadsDrained, which returns it to idle and clears
        // its id.
        assertEquals(SessionState.UploadPending, c.state)
        c.uploadsDrained()
        assertEquals(SessionState.Idle, c.state)
        assertNull(c.sessionId)
    }

    @Test
    fun restoreAfterALongGapMarksRunningInputsAsRestarted() {
        val c = controller()
        c.start(true, ready)
        now += 3_000
        c.heartbeat()
        val text = c.snapshot().toJson()
        now += 60_000
        // 60 s after the last heartbeat, restore marks both running inputs as restarted, and
        // running time stops at the heartbeat (3 s).
        val back = SessionController.restore(SessionSnapshot.fromJson(text), { now }, { "x" })
        assertEquals(SessionState.Interrupted, back.state)
        assertEquals(listOf(Reasons.AppRestarted, Reasons.AppRestarted), back.interruptionReasons())
        assertEquals(3_000L, back.runningMs(Input.Gps))
        // A short gap restores untouched.
        val quick = SessionController.restore(SessionSnapshot.fromJson(text), { 1_004_000L }, { "x" })
        assertEquals(SessionState.Active, quick.state)
    }

    @Test
    fun readinessWithoutEarningNeedsOnlyLocation() {
        val facts = ReadinessFacts(false, false, true, false, false, false, 0, true)
        // Without earning, the same facts leave only the GPS blocker.
        assertEquals(listOf("gps"), checkReadiness(false, facts).blockers)
        assertEquals(
            listOf("sign_in", "consent", "gps", "camera_permission", "storage", "heat"),
            checkReadiness(true, facts).blockers,
        )
    }

    private fun item(id: String, kind: String, sid: String = "s1", created: Long = 0) =
        UploadItem(id, kind, sid, createdMs = created)

    @Test
    fun queueSendsStartFirstAndEndLast() {
        val q = UploadQueue()
        listOf(item("e", "end"), item("g", "gps"), item("p", "snapshot"), item("s", "start"), item("s", "start"))
            .forEach(q::add)
        // The duplicate "s" is dropped, so four items are pending.
        assertEquals(UploadCounts(4, 0, 1), q.counts())
        // The start goes first even though it was added fourth.
        assertEquals("s", q.next(0)!!.id)
        q.report("s", UploadOutcome.Done, 0)
        assertEquals("g", q.next(0)!!.id)
        // The filter skips the gps item, so the snapshot is handed out instead.
        assertEquals("p", q.next(0) { it.kind != "gps" }!!.id)
        q.report("g", UploadOutcome.Done, 0)
        // Snapshots don't hold the end back.
        assertEquals("e", q.next(0)!!.id)
        // A JSON round trip keeps every item and field.
        val back = UploadQueue.fromJson(q.toJson())
        assertEquals(q.all(), back.all())
    }

    @Test
    fun queueRetriesWithBackoffAndRejectsWholeSessions() {
        val q = UploadQueue()
        listOf(item("s", "start"), item("g", "gps"), item("x", "gps", "s2")).forEach(q::add)
        q.report("x", UploadOutcome.RetryFor("timeout"), 1_000)
        var x = q.all().first { it.id == "x" }
        // The first retry waits 10 s: 1,000 + 10,000.
        assertEquals(11_000L, x.nextAtMs)
        assertEquals("timeout", x.lastFailure)
        q.report("x", UploadOutcome.Retry, 1_000)
        x = q.all().first { it.id == "x" }
        // The second retry doubles the wait to 20 s (21,000). The earlier failure text stays when
        // Retry gives none.
        assertEquals(listOf(2, 21_000L, "timeout"), listOf(x.attempts, x.nextAtMs, x.lastFailure))
        q.report("x", UploadOutcome.NeedsSignIn, 2_000)
        // NeedsSignIn doesn't count as an attempt.
        assertEquals(2, q.all().first { it.id == "x" }.attempts)
        // The backoff is capped at 600,000 ms (10 min) however many attempts there are.
        assertEquals(600_000L, UploadQueue.backoffMs(40))
        // Rejecting the start rejects its whole session (s and g); x, in session s2, stays.
        assertEquals(listOf("s", "g"), q.report("s", UploadOutcome.Rejected("nope"), 0).map { it.id })
        assertEquals(UploadCounts(1, 2, 1), q.counts())
        q.report("x", UploadOutcome.Paused(1), 0)
        // After the pause, the queue's next due time is 5,000 ms.
        assertEquals(5_000L, q.nextDueAt())
    }

    @Test
    fun clipsExpireByKindAndCountAsFailed() {
        val day = 86_400_000L
        val q = UploadQueue()
        listOf(item("c", "clip"), item("t", "tripclip"), item("g", "gps")).forEach(q::add)
        // Items created at 0 have not expired at 7 days.
        assertEquals(emptyList<UploadItem>(), q.expire(7 * day, 7))
        assertEquals(listOf("c"), q.expire(8 * day, 7).map { it.id })
        // The tripclip outlives the 7-day clip limit but is gone by 31 days.
        assertEquals(listOf("t"), q.expire(31 * day, 7).map { it.id })
        // The two expired items now count as failed.
        assertEquals(UploadCounts(1, 2, 1), q.counts())
    }

    @Test
    fun backgroundRunsSettleByStepAndJob() {
        val q = UploadQueue()
        // An empty queue is drained whatever access allows.
        assertEquals(BackgroundStep.Drained, BackgroundUpload.step(q, 0, false) { true })
        q.add(item("c", "clip"))
        assertEquals(BackgroundStep.NoAccess, BackgroundUpload.step(q, 0, false) { true })
        assertEquals(BackgroundStep.Blocked, BackgroundUpload.step(q, 0, true) { false })
        assertEquals(BackgroundStep.Sending, BackgroundUpload.step(q, 0, true) { true })
        q.report("c", UploadOutcome.Retry, 0)
        // After a retry the only item waits for its backoff time.
        assertEquals(BackgroundStep.Backoff, BackgroundUpload.step(q, 0, true) { true })
        assertEquals(JobEnd.Again, BackgroundUpload.end(BackgroundStep.Blocked, true, false, 1))
        // The same Blocked step ends the job or asks for it again depending on the second
        // argument.
        assertEquals(JobEnd.Finish, BackgroundUpload.end(BackgroundStep.Blocked, false, false, 1))
        assertEquals(JobEnd.Finish, BackgroundUpload.end(BackgroundStep.Sending, false, false, 8))
        // Clip and snapshot items want different jobs, and clipsOnMobile makes a clip want both.
        assertEquals(false to true, BackgroundUpload.jobsWanted(listOf(item("c", "clip")), wifiOnly = true))
        assertEquals(true to false, BackgroundUpload.jobsWanted(listOf(item("p", "snapshot")), wifiOnly = false))
        assertEquals(true to true, BackgroundUpload.jobsWanted(listOf(item("c", "clip")), false, clipsOnMobile = true))
    }

    @Test
    fun clipSamplerKeepsOnePerWindowWithinLimits() {
        // One clip per 5-minute (300,000 ms) window, at most 2 per session, each at least 20 s
        // long.
        val cfg = ClipConfig(enabled = true, everyMinutes = 5, maxPerSession = 2, minSeconds = 20, maxClipBytes = 100)
        val s = ClipSampler(cfg, 0)
        assertEquals(ClipDecision.Keep(0, 0), s.consider(-4_000, 30, 50))
        assertEquals(ClipDecision.Skip("same_window"), s.consider(60_000, 30, 50))
        // 720,000 ms is in window 2 (720,000 / 300,000 = 2.4); 10 s is under the 20 s minimum.
        assertEquals(ClipDecision.Skip("too_short"), s.consider(720_000, 10, 50))
        assertEquals(ClipDecision.Skip("too_large"), s.consider(720_000, 30, 0))
        // The second kept clip (index 1) is in window 2.
        assertEquals(ClipDecision.Keep(1, 2), s.consider(720_000, 30, 50))
        // The per-session cap of 2 is reached.
        assertEquals(ClipDecision.Skip("too_many"), s.consider(1_500_000, 30, 50))
        assertEquals(ClipDecision.Skip("before_session"), ClipSampler(cfg, 10_000).consider(4_000, 30, 50))
        // A default ClipConfig is disabled.
        assertEquals(ClipDecision.Skip("disabled"), ClipSampler(ClipConfig(), 0).consider(0, 30, 50))
    }

    @Test
    fun clipWaitFollowsNetworkBatteryAndDailyCap() {
        val mobile = ClipConfig(wifiOnly = false, mobileDailyMb = 50, minBatteryPct = 20)
        val dev = DeviceState(connected = true, unmetered = false, batteryPct = 50, charging = false, freeStorageMb = 900)
        assertEquals(ClipWait.NoConnection, ClipPolicy.wait(mobile, dev.copy(connected = false), 0, 1))
        assertEquals(ClipWait.Battery, ClipPolicy.wait(mobile, dev.copy(batteryPct = 10), 0, 1))
        // Charging overrides the 20% battery floor.
        assertEquals(ClipWait.None, ClipPolicy.wait(mobile, dev.copy(batteryPct = 10, charging = true), 0, 1))
        assertEquals(ClipWait.None, ClipPolicy.wait(mobile, dev, 49_000_000, 1_000_000))
        // 49,000,000 + 1,000,000 bytes fills the 50 MB day exactly; one byte more hits the limit,
        // so a MB here is 1,000,000 bytes.
        assertEquals(ClipWait.DailyLimit, ClipPolicy.wait(mobile, dev, 49_000_000, 1_000_001))
        // The default config is wifi only, so a metered connection waits.
        assertEquals(ClipWait.Wifi, ClipPolicy.wait(ClipConfig(), dev, 0, 1))
        assertEquals(ClipWait.None, ClipPolicy.wait(ClipConfig(), dev.copy(unmetered = true), 0, 1))
        // 499 MB free is too little to keep a clip.
        assertFalse(ClipPolicy.mayKeep(ClipConfig(), dev.copy(freeStorageMb = 499)))
        // The meter counts one MYT day (UTC+8): 16:00 UTC starts the next day.
        val m = MobileMeter()
        m.add(15 * 3_600_000L, 10)
        assertEquals(10L, m.today(15 * 3_600_000L))
        assertEquals(0L, m.today(16 * 3_600_000L))
        m.add(16 * 3_600_000L, 5)
        // The add at 16:00 UTC started a new day, so only its 5 bytes are counted.
        assertEquals(5L, m.bytes)
    }

    @Test
    fun thinnerKeepsTheShapeOfAnOutAndBackDrive() {
        val t = GpsThinner(GpsThinning(toleranceM = 3, maxGapSec = 100))
        val d = 0.0001 // about 11 m of latitude
        val out = mutableListOf<Fix>()
        out += t.offer(Fix(0, 0.0, 0.0))
        for (i in 1..5) out += t.offer(Fix(i * 1000L, i * d, 0.0))
        for (i in 4 downTo 0) out += t.offer(Fix((10 - i) * 1000L, i * d, 0.0))
        out += t.flush()
        // Out 5 steps and back 5 steps: only the start, the turnaround at 5 s and the end are
        // kept.
        assertEquals(listOf(0L, 5_000L, 10_000L), out.map { it.tMs })
        // At 111,195 m per degree, the 10 steps of 0.0001° add up to about 111.2 m.
        assertEquals(2 * 5 * d * 111_195, t.lengthOf(out), 1.0)
        // The time cap closes a straight segment too.
        val c = GpsThinner(GpsThinning(toleranceM = 3, maxGapSec = 10))
        c.offer(Fix(0, 0.0, 0.0)); c.offer(Fix(5_000, d, 0.0))
        // The 10 s cap passes after the third fix, so the held 5 s point is let out.
        assertEquals(listOf(5_000L), c.offer(Fix(10_000, 2 * d, 0.0)).map { it.tMs })
    }

    @Test
    fun turnsFireOnHeadingChangeWithGapAndCap() {
        val cfg = CaptureConfig(turnDegrees = 45, turnWindowSec = 6, turnMinSpeedKmh = 10, turnMinGapSec = 5, turnMaxPerMin = 2)
        val t = TurnDetector(cfg)
        assertFalse(t.offer(0, 350.0, 30.0))
        // 350° → 35° is a 45° change across north, at speed, so the turn fires.
        assertTrue(t.offer(2_000, 35.0, 30.0))
        assertFalse(t.offer(4_000, 90.0, 30.0)) // within the 5 s gap
        assertFalse(t.offer(8_000, 150.0, 5.0)) // too slow: window cleared
        assertFalse(t.offer(9_000, 150.0, 30.0))
        // 150° → 200° is 50°, 8 s after the last turn, so it fires.
        assertTrue(t.offer(10_000, 200.0, 30.0))
        assertFalse(t.offer(16_000, 100.0, 30.0)) // two a minute at most
        // A single heading with default settings never fires.
        assertFalse(TurnDetector(CaptureConfig()).offer(0, 0.0, 50.0))
        // The angle is measured the short way round: 10° and 350° are 20° apart.
        assertEquals(20.0, TurnDetector.angleBetween(10.0, 350.0), 0.0)
    }

    @Test
    fun snapshotsAreDueBySpeedBandAndFilteredByQuality() {
        val cfg = CaptureConfig(snapshotEverySec = 60, maxSecondsWithoutSnapshot = 300, speedBands = listOf(SpeedBand(0, 120), SpeedBand(30, 1), SpeedBand(80, 20)))
        assertEquals(5, cfg.intervalSecAt(50.0))
        // A NaN speed falls back to snapshotEverySec.
        assertEquals(60, cfg.intervalSecAt(Double.NaN))
        val p = SnapshotPolicy(cfg)
        // At 50 km/h the interval is 5 s, so a snapshot is due at 5 s.
        assertTrue(p.due(5_000, 0, 50.0))
        assertFalse(p.due(19_000, 0, 90.0))
        assertFalse(p.wantedNow(10_000, 0, 2.0))
        // At 2 km/h a snapshot is wanted only once maxSecondsWithoutSnapshot (300 s) has passed.
        assertTrue(p.wantedNow(300_000, 0, 2.0))
        // At the 300 s cap a frame is kept even when every measure is zero.
        assertEquals(SnapshotDecision.Keep, p.decide(300_000, 0, 0.0, 0.0, 0.0, 0))
        assertEquals(SnapshotDecision.Skip("stationary"), p.decide(1_000, 0, 2.0, 100.0, 100.0, null))
        assertEquals(SnapshotDecision.Skip("dark"), p.decide(1_000, 0, 50.0, 5.0, 100.0, null))
        assertEquals(SnapshotDecision.Skip("blurred"), p.decide(1_000, 0, 50.0, 100.0, 1.0, null))
        assertEquals(SnapshotDecision.Skip("same"), p.decide(1_000, 0, 50.0, 100.0, 100.0, 2))
        // A hash distance of 2 counts as the same frame and 3 is kept.
        assertEquals(SnapshotDecision.Keep, p.decide(1_000, 0, 50.0, 100.0, 100.0, 3))
    }

    @Test
    fun imageMetricsMeasureTheFrame() {
        val w = 16
        val flat = ByteArray(w * w) { 100 }
        // The left 8 columns are 0 and the right 8 are 200, so the mean luma is 100.
        val edge = ByteArray(w * w) { i -> if (i % w < 8) 0 else 200.toByte() }
        assertEquals(0L, ImageMetrics.averageHash(flat, w, w))
        val h = ImageMetrics.averageHash(edge, w, w)
        // Half of the 64 hash bits lie above the mean.
        assertEquals(32, h.countOneBits())
        // Inverting a hash flips all 64 bits.
        assertEquals(64, ImageMetrics.hamming(h, h.inv()))
        assertEquals(0.0, ImageMetrics.laplacianVariance(flat, w, w), 0.0)
        assertTrue(ImageMetrics.laplacianVariance(edge, w, w) > SnapshotPolicy.BLUR_VARIANCE)
        assertEquals(100.0, ImageMetrics.meanLuma(edge), 0.0)
    }

    @Test
    fun heatLimitsAndTokens() {
        assertTrue(Heat.overheated(0, 4, null))
        assertTrue(Heat.overheated(0, 0, 55.0))
        assertFalse(Heat.overheated(0, 3, 50.0))
        assertTrue(Heat.overheated(1, 3, null))
        assertTrue(Heat.overheated(43, 0, 43.0))
        assertFalse(Heat.overheated(45, 0, 50.0))
        val jwt = { exp: Long ->
            "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":$exp}".toByteArray()) + ".s"
        }
        // The payload's exp is in seconds, so 100 becomes 100,000 ms.
        assertEquals(100_000L, UploadAccess.expiryMs(jwt(100)))
        // The token expires 20 s after 80,000, so the fallback "up" is used; jwt(200) has 120 s
        // left and is kept.
        assertEquals("up", UploadAccess.bearer(jwt(100), "up", null, 80_000))
        assertEquals(jwt(200), UploadAccess.bearer(jwt(200), "up", null, 80_000))
        assertNull(UploadAccess.bearer(null, "up", 100_000, 80_000))
        // A token that is not a JWT is passed through as it is.
        assertEquals("plain", UploadAccess.bearer("plain", null, null, Long.MAX_VALUE / 2))
    }

    @Test
    fun captureConfigParsesPartialTextAndFallsBack() {
        val c = CaptureConfig.parse("""{"snapshotEverySec":30,"clips":{"enabled":true},"extra":1}""")
        assertEquals(30, c.snapshotEverySec)
        assertTrue(c.clips.enabled)
        // Clip fields not given keep their defaults, and unknown keys are ignored.
        assertEquals(10, c.clips.everyMinutes)
        assertEquals(c, CaptureConfig.parse(c.toJson()))
        // Text that doesn't parse gives the default config.
        assertEquals(CaptureConfig(), CaptureConfig.parse("{bad"))
        // A 1 s checkpoint gives a batch interval of 10,000 ms.
        assertEquals(10_000L, CaptureConfig(checkpointEverySec = 1).batchEveryMs)
    }
}
