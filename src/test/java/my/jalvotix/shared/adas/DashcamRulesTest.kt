package my.jalvotix.shared.adas

import my.jalvotix.shared.camview.CamView
import my.jalvotix.shared.dashcam.Dashcam
import my.jalvotix.shared.dashcam.ImpactDetector
import my.jalvotix.shared.dashcam.Segment
import my.jalvotix.shared.evidence.Evidence
import my.jalvotix.shared.plates.PlateSeen
import my.jalvotix.shared.plates.PlateVehicle
import my.jalvotix.shared.plates.Plates
import my.jalvotix.shared.plates.Reading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the dashcam core: recycling, impacts, ADAS alerts and trackers, evidence, plates. */
class DashcamRulesTest {

    private fun seg(id: String, startedMs: Long, bytes: Long, locked: Boolean = false) =
        Segment(id, startedMs, 60, bytes, locked)

    @Test
    fun recyclingDropsOldAndOldestUnlockedFirstButNeverLocked() {
        val day = 86_400_000L
        val now = 10 * day
        val list = listOf(
            seg("old", now - 8 * day, 100),
            seg("lockedOld", now - 9 * day, 300, locked = true),
            seg("a", now - 3_000, 100),
            seg("b", now - 2_000, 100),
            seg("c", now - 1_000, 100),
        )
        val plan = Dashcam.plan(list, limitBytes = 600, nextBytes = 150, retentionDays = 7, nowMs = now)
        // "old" is past retention; then the oldest unlocked go until 150 more bytes fit in 600.
        assertEquals(listOf("old", "a", "b"), plan.remove)
        assertEquals(400L, plan.keptBytes)
        assertFalse(plan.lockedFull)
        // Locked bytes alone over the limit: the plan stays full and no locked segment is removed.
        val full = Dashcam.plan(list, limitBytes = 250, nextBytes = 100, retentionDays = 0, nowMs = now)
        assertTrue(full.lockedFull && full.locksNearLimit)
        assertFalse("lockedOld" in full.remove)
    }

    @Test
    fun impactNeedsSettledBaselineAndRespectsCooldown() {
        val d = ImpactDetector(thresholdG = 2.0)
        assertNull(d.feed(0.0, 0.0, 9.8, 0))
        assertNull(d.feed(0.0, 0.0, 9.8, 1_000))
        assertNull("still settling", d.feed(0.0, 0.0, 40.0, 1_400))
        assertNull(d.feed(0.0, 0.0, 9.8, 1_600))
        assertEquals(3.0, d.feed(0.0, 29.4, 9.8, 2_000)!!, 0.05)
        assertNull("cooldown", d.feed(0.0, 40.0, 9.8, 3_000))
        // Around the knock: the segment holding it and the one before; a boundary belongs to the later one.
        val segs = listOf(seg("s1", 0, 1), seg("s2", 60_000, 1), seg("s3", 120_000, 1))
        assertEquals(listOf("s2", "s3"), Dashcam.impactSegments(segs, 120_000))
        assertEquals(emptyList<String>(), Dashcam.impactSegments(segs, -5))
    }

    @Test
    fun settingsAndCalibrationAreCleanedAndKeepDefaultsInText() {
        val s = Dashcam.clean("""{"limitMb": 10, "fps": 25, "impactG": 3.14, "enabled": true}""")
        assertEquals(500, s.limitMb)
        assertEquals(30, s.fps)
        assertEquals(3.1, s.impactG, 0.0)
        assertTrue(s.enabled)
        // The calibration text carries every value, defaults included, and reads back clamped.
        val text = CamView.toText(CamView.DEFAULT)
        assertTrue(text, "pitchDeg" in text && "fovDeg" in text)
        assertEquals(90.0, CamView.clean("""{"fovDeg": 300, "x": 1}""").fovDeg, 0.0)
    }

    private fun car(x: Double, w: Double, y: Double = 0.55) = Detection("car", 0.9, x, y, w, w * 0.8)

    @Test
    fun approachingCarRaisesCollisionThenCriticalAndCooldownHolds() {
        val engine = AdasEngine(Adas.DEFAULTS.copy(enabled = true, lane = false))
        val alerts = ArrayList<AdasAlert>()
        var w = 0.10
        var t = 0L
        // A car closing fast in the centre: its box grows every 100 ms.
        repeat(40) {
            alerts += engine.feed(t, listOf(car(0.5 - w / 2, w)), null, 60.0).alerts
            t += 100; w *= 1.06
        }
        val collision = alerts.filter { it.type == "collision" }
        assertTrue(alerts.toString(), collision.isNotEmpty())
        assertEquals("car", collision.first().label)
        assertNotNull(collision.first().ttc)
        // Repeats of one level inside the cooldown are dropped.
        assertTrue(collision.zipWithNext().none { (a, b) -> a.level == b.level && b.t - a.t < 2500 })
        // Switched off: nothing comes back.
        val off = AdasEngine(Adas.DEFAULTS.copy(enabled = false))
        assertTrue(off.feed(0, listOf(car(0.4, 0.2)), null, 60.0).alerts.isEmpty())
    }

    @Test
    fun trackerConfirmsAThingSeenTwiceAndDropsItWhenGone() {
        val tracker = ThingTracker()
        fun thing(x: Double) = Thing("car", 0.9, x, 0.5, 0.2, 0.15, "car")
        assertTrue(tracker.update(0, listOf(thing(0.40)), Cover.ALL).isEmpty())
        val seen = tracker.update(100, listOf(thing(0.41)), Cover.ALL)
        assertEquals(1, seen.size)
        // Unseen for more than 1.2 s: the track is gone.
        assertTrue(tracker.update(2_000, emptyList(), Cover.ALL).isEmpty())
    }

    @Test
    fun evidenceWindowIsPendingUntilAClipCoversTheMoment() {
        val moment = 1_000_000L
        val before = Evidence.clipsAround(listOf(seg("x", moment - 120_000, 1)), moment)
        assertEquals(1, before.segments.size)
        assertTrue(before.pending)
        val covered = Evidence.clipsAround(listOf(seg("x", moment - 120_000, 1), seg("y", moment - 30_000, 1)), moment)
        assertFalse(covered.pending)
        // The context keeps only sane values.
        val ctx = Evidence.context("""{"lat": 95, "lon": 101.5, "plate": "b 44-04g", "lang": "xx"}""")
        assertNull(ctx.lat)
        assertEquals(101.5, ctx.lon!!, 0.0)
        assertEquals("B4404G", ctx.plate)
        assertEquals("en", ctx.lang)
    }

    @Test
    fun platesAreVotedAcrossFramesAndFusedWithStills() {
        val tracker = Plates.Tracker()
        fun frame(t: Long, text: String) =
            tracker.feed(t, listOf(PlateVehicle("car", 0.4, 0.5, 0.2, 0.15, listOf(Reading(text, 0.9)))))
        frame(0, "B4404G")
        frame(100, "B44O4G")   // an O read for a 0
        val events = frame(200, "B4404C")
        assertTrue(events.toString(), events.isEmpty() || events.last().plate == "B4404G")
        val seen = tracker.recent(300)
        assertEquals("B4404G", seen.single().plate)
        assertEquals(3, seen.single().count)
        // Seen live and in a still: both scores add up and the source is "both".
        val stills = Plates.fromLines(listOf(Reading("B 4404 G", 0.8), Reading("hello", 0.9)))
        val fused = Plates.suggestions(listOf(PlateSeen("B4404G", true, 3, 2.0, "car", 0)), stills)
        assertEquals("both", fused.single().source)
        assertEquals(2.0 * 1.5 + 0.8, fused.single().score, 1e-9)
        assertEquals("B 4404 G", Plates.pretty("b4404g"))
    }
}
