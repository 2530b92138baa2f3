/*
 * Tests DriveEngine against the synthetic route from TestRoutes: guidance text and speech through
 * a drive, speed-limit and camera warnings, off-route detection with rerouting through a
 * RouteSource, step listing, preview, simulation, and language choice. The engine reads time
 * through a lambda over the clock field, so the tests advance clock before an update to move time
 * forward. The timed rules checked here, such as 3 s over the limit and 10 s between reroutes,
 * depend on that.
 */
package my.jalvotix.shared

import kotlinx.coroutines.runBlocking
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.guidance.Fix
import my.jalvotix.shared.guidance.LimitSegment
import my.jalvotix.shared.net.RouteOptions
import my.jalvotix.shared.net.RouteSource
import my.jalvotix.shared.net.RouteUnavailable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DriveEngineTest {
    private var clock = 0L
    /**
     * The lambda reads clock on every call, so later changes to clock are seen by the engine.
     */
    private val engine = DriveEngine { clock }
    private val route = TestRoutes.reply()

    private fun fixAt(i: Int, speed: Double = 14.0, eastOffset: Double = 0.0) =
        TestRoutes.NORTH_THEN_EAST[i].let { Fix(it.lat, it.lon + eastOffset, 5.0, speed, 0.0) }

    @Test
    fun aDriveGuidesSpeaksAndArrives() {
        engine.start(route)
        val first = engine.update(fixAt(1))!!
        assertEquals("navigating", first.state)
        assertEquals("Turn right onto Jalan Ampang", first.nextText)
        assertEquals("right", first.nextIcon)
        // From point 1 to the corner at point 20 is 19 × ~111 m ≈ 2.11 km, shown as "2.1 km".
        assertEquals("2.1 km", first.toNextText)
        // The route intro goes with the first update only.
        assertTrue(first.speak!!.startsWith("The route is 3.5 kilometers and takes about 5 minutes."))
        clock += 1000
        val second = engine.update(fixAt(2))!!
        assertNull(second.speak)

        // Within the advance threshold the turn is announced once.
        clock += 1000
        val advance = engine.update(fixAt(16))!!
        // Point 16 is 4 × 111 m ≈ 445 m before the corner, which is announced as 450 meters.
        assertEquals("In 450 meters, turn right onto Jalan Ampang", advance.speak)
        clock += 1000
        // Point 19 is one step (~111 m) before the corner, close enough for the turn itself to be
        // spoken.
        val now = engine.update(fixAt(19))!!
        assertEquals("Turn right onto Jalan Ampang", now.speak)

        clock += 1000
        val end = engine.update(fixAt(30, speed = 0.0))!!
        assertEquals("arrived", end.state)
        assertEquals("You have arrived", end.nextText)
        // A second update at the end does not repeat the arrival.
        assertFalse(engine.update(fixAt(30, speed = 0.0))!!.speak?.contains("arrived") ?: false)
    }

    @Test
    fun speedLimitAlertHoldsThenSpeaksOnce() {
        engine.start(route)
        // A single limit segment of 50 km/h.
        engine.setSpeedLimits(listOf(LimitSegment(0.0, 1.0, 50)))
        engine.update(fixAt(1, speed = 10.0))
        // 25 m/s is 90 km/h: flagged at once, spoken after 3 s over.
        val over = engine.update(fixAt(2, speed = 25.0))!!
        assertEquals(50, over.limitKph)
        assertTrue(over.overLimit)
        assertFalse(over.speak.orEmpty().contains("Speed limit"))
        // 3 s after the speed first went over the limit, the alert is spoken.
        clock += 3000
        assertTrue(engine.update(fixAt(3, speed = 25.0))!!.speak!!.contains("Speed limit 50"))
        // One second later the alert is not spoken again.
        clock += 1000
        assertFalse(engine.update(fixAt(4, speed = 25.0))!!.speak.orEmpty().contains("Speed limit"))
        engine.setWarnings(limits = false, curves = true, cameras = true)
        // With limit warnings off, no limit is reported at all.
        assertNull(engine.update(fixAt(5, speed = 25.0))!!.limitKph)
    }

    @Test
    fun camerasOnTheRouteAreCountedDown() {
        engine.start(route)
        // Point 10 lies on the route; the second camera is 0.05° (about 5.5 km) east of it, so
        // only one camera counts.
        engine.setCameras(listOf(TestRoutes.NORTH_THEN_EAST[10], LatLon(3.01, 101.75)))
        assertEquals(1, engine.camerasOnRoute().size)
        val u = engine.update(fixAt(6))!!
        // From point 6 to the camera at point 10 is 4 × 111.2 ≈ 445 m; the spoken distance is
        // rounded to 500 m.
        assertEquals(444.0, u.cameraMeters!!.toDouble(), 5.0)
        assertTrue(u.speak!!.contains("Speed camera in 500 meters"))
    }

    private class Source(var answer: () -> String) : RouteSource {
        /**
         * Counts how often the engine asks for a route; answer can be swapped to make later asks
         * fail.
         */
        var asked = 0
        override suspend fun route(from: LatLon, to: LatLon, heading: Int?, profile: String, options: RouteOptions): String {
            asked++
            return answer()
        }
    }

    @Test
    fun leavingTheRouteAsksForARerouteAndTheRerouteReplacesTheRoute() = runBlocking {
        // The new route starts at point 5, so later fixes from point 5 on lie on it.
        val fresh = TestRoutes.reply(TestRoutes.NORTH_THEN_EAST.drop(5))
        val source = Source { fresh }
        engine.useRouteSource(source)
        engine.start(route)
        engine.update(fixAt(3))
        // Three fixes 300 m off the line make the drive off route.
        val off = (4..6).map { clock += 1000; engine.update(fixAt(it, eastOffset = 0.003))!! }.last()
        assertEquals("offroute", off.state)
        assertTrue(off.rerouteWanted)

        // The reroute suspends while it asks the source and answers the new route's JSON.
        val outcome = engine.reroute()
        assertEquals(fresh, outcome.routeJson)
        assertNull(outcome.problemKey)
        // Within 10 s of a reroute no other is asked for.
        clock += 1000
        engine.update(fixAt(7, eastOffset = 0.003))
        engine.update(fixAt(7, eastOffset = 0.003))
        assertFalse(engine.update(fixAt(7, eastOffset = 0.003))!!.rerouteWanted)
        // The new route is the one guided on.
        assertEquals("navigating", engine.update(fixAt(8))!!.state)

        source.answer = { throw RouteUnavailable("route.failed") }
        assertEquals("route.failed", engine.reroute().problemKey)
        engine.stop()
        // After stop there is no drive to reroute, and no route JSON comes back.
        assertNull(engine.reroute().routeJson)
    }

    @Test
    fun stepsPreviewAndSimulation() {
        // extra adds roundaboutExit 2 to the turn maneuver.
        val steps = engine.steps(TestRoutes.reply(extra = ""","roundaboutExit":2"""))
        assertEquals(listOf("Head out on Jalan Tun Razak", "Turn right onto Jalan Ampang", "You have arrived"), steps.map { it.text })
        assertEquals(2, steps[1].exit)
        // The turn's distance is the first maneuver's 2220 m, rounded to 2.2 km.
        assertEquals("2.2 km", steps[1].distanceText)
        // The turn step sits at point 20, the corner at latitude 3.02.
        assertEquals(3.02, steps[1].lat, 1e-9)

        val preview = engine.preview(route)
        assertEquals("Turn right onto Jalan Ampang", preview.nextText)
        // A preview doesn't start guidance, so update has nothing to answer.
        assertNull(engine.update(fixAt(1)))

        engine.startSimulation(route, 72.0)
        val a = engine.simulateStep(10.0)!!
        // 72 km/h is 20 m/s, so 10 s covers 200 m of the ~3330 m line (30 steps of ~111 m).
        assertEquals(200.0, a.remainingMeters.let { 3330.0 - it }, 20.0)
        engine.setSimulationSpeed(144.0)
        val b = engine.simulateStep(10.0)!!
        // At 144 km/h (40 m/s), 10 s covers 400 m.
        assertEquals(400.0, a.remainingMeters - b.remainingMeters, 20.0)
        assertNotNull(engine.simulateStep(1000.0))
        // The 1000 s step reached the end; after that the simulation answers null.
        assertNull(engine.simulateStep(1.0))
    }
    @Test
    fun languageFollowsTheChoiceThenThePhoneAndTextsFallBackToEnglish() {
        engine.setLanguage("fr", listOf("zh-Hans-CN", "en_GB"))
        // "fr" isn't taken, so the first phone locale, zh-Hans-CN, gives "zh".
        assertEquals("zh", engine.language)
        assertEquals("Speed limit 60", engine.text("speed.alert", mapOf("limit" to 60)))
        // An unknown key comes back as given, with its placeholder left unfilled.
        assertEquals("{n} missing", engine.text("{n} missing"))
        engine.setLanguage(null, listOf("de-DE"))
        // Neither "de-DE" nor a chosen language is taken, so English is used.
        assertEquals("en", engine.language)
        engine.setVoiceLanguage("ta")
        assertEquals("ta", engine.voiceLanguage)
        engine.setVoiceLanguage("xx")
        // An unsupported voice language clears the voice language to null.
        assertNull(engine.voiceLanguage)
        assertEquals("In 500 meters, turn right onto Jalan Ampang", engine.voiceSample())
    }
}
