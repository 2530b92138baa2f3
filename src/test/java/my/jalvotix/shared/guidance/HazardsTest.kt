/*
 * Tests route facts, speed limits, alerts, cameras, incidents and bend warnings. Limits and
 * cameras load from a local test service, or from a phone router and a place pack when the service
 * answers 500. Limit spans are cleaned, looked up, and parsed from trace attributes. The camera
 * and speed-alert state machines are stepped through fixed sequences. Engine tests start a
 * TestRoutes route and read fields of each update returned for fixes on its points.
 */
package my.jalvotix.shared.guidance

import kotlinx.coroutines.runBlocking
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.TestRoutes
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.encodePolyline
import my.jalvotix.shared.net.PhoneRouter
import my.jalvotix.shared.net.PhoneRouterError
import my.jalvotix.shared.net.parseTraceLimits
import my.jalvotix.shared.net.traceLimitsRequest
import my.jalvotix.shared.places.PackFile
import my.jalvotix.shared.places.PackPlace
import my.jalvotix.shared.places.PlacePack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HazardsTest {
    private val pts = TestRoutes.NORTH_THEN_EAST
    /**
     * Builds a fix at route point i, where the fourth argument is the speed (14 by default).
     */
    private fun at(i: Int, speed: Double = 14.0) = Fix(pts[i].lat, pts[i].lon, 5.0, speed, 0.0)

    @Test
    fun routeFactsComeFromTheServiceElseThePhoneAndThePack() = runBlocking {
        // up switches the fake service to answering 500, and paths records the order of requests.
        var up = true
        val paths = ArrayList<String>()
        val (server, url) = TestRoutes.serve { ex, _ ->
            paths += ex.requestURI.path
            when {
                !up -> 500 to ""
                ex.requestURI.path.endsWith("/limits") ->
                    200 to """{"segments":[{"from":0,"to":0.5,"kph":60},{"from":0.5,"to":1,"kph":"x"},{"from":0.5,"to":1,"kph":80}]}"""
                else -> 200 to """{"cameras":[{"lat":${pts[10].lat},"lon":101.7},{"lat":"bad"},{"lat":3.5,"lon":101.7}]}"""
            }
        }
        try {
            val engine = DriveEngine()
            engine.configureService(url, "")
            engine.start(TestRoutes.reply())
            assertEquals("2 limits (service), 1 cameras on the route (service)", engine.loadRouteFacts())
            assertEquals(listOf("/api/v1/route/limits", "/api/v1/route/cameras"), paths)
            // Point 2 falls in the 60 span and point 25 in the 80 span.
            assertEquals(60, engine.update(at(2))!!.limitKph)
            assertEquals(80, engine.update(at(25))!!.limitKph)

            // Service down: limits from the phone's map matching, cameras from the place pack.
            up = false
            val shape = encodePolyline(pts)
            engine.usePhoneRouter(object : PhoneRouter {
                // route always throws, so only traceAttributes is used; it supplies one 90 kph
                // edge over shape indexes 0–20.
                override fun route(requestJson: String) = throw PhoneRouterError(1)
                override fun traceAttributes(requestJson: String) =
                    """{"shape":${TestRoutes.quote(shape)},"edges":[{"speed_limit":90,"begin_shape_index":0,"end_shape_index":20}]}"""
            })
            engine.setPlacePack(PlacePack(listOf(PackFile(null, listOf("SpeedCamera"),
                listOf(PackPlace(pts[25].lat, pts[25].lon, 0, 0, "", "", "", "", ""))))))
            // Restarting the route lets loadRouteFacts read from the new sources.
            engine.start(TestRoutes.reply())
            assertEquals("1 limits (phone), 1 cameras on the route (phone)", engine.loadRouteFacts())
            assertEquals(90, engine.update(at(2))!!.limitKph)
            // The single edge ends at shape index 20, and point 25 gets no limit.
            assertNull(engine.update(at(25))!!.limitKph)

            // Facts fetched for a route that has since been replaced are dropped.
            val facts = engine.fetchRouteFacts()
            engine.start(TestRoutes.reply())
            // The facts were fetched before the restart, so applying them returns "route changed".
            assertEquals("route changed", engine.applyRouteFacts(facts))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun limitRulesAndMapMatchedLimits() {
        // Spans are clamped, kept in order and never overlap; bad ones are dropped.
        assertEquals(listOf(LimitSegment(0.0, 0.4, 50), LimitSegment(0.4, 1.0, 70)),
            SpeedLimits.clean(listOf(LimitSegment(0.3, 1.2, 70), LimitSegment(-0.1, 0.4, 50), LimitSegment(0.1, 0.2, 300), LimitSegment(Double.NaN, 0.5, 50))))
        // A boundary position of 0.4 belongs to the earlier span.
        assertEquals(50, SpeedLimits.at(listOf(LimitSegment(0.0, 0.4, 50), LimitSegment(0.4, 1.0, 70)), 0.4))
        // A position that no span covers gives null.
        assertNull(SpeedLimits.at(listOf(LimitSegment(0.0, 0.4, 50)), 0.5))

        val line = (0..10).map { LatLon(3.0 + it * 0.001, 101.7) }
        // Same-limit neighbours merge, unrealistic limits and reversed edges are skipped.
        val edges = listOf("70:0:3", "70:3:5", "300:5:6", "50:7:6", "50:6:10").joinToString(",") {
            val (k, b, e) = it.split(":"); """{"speed_limit":$k,"begin_shape_index":$b,"end_shape_index":$e}"""
        }
        // Over 10 segments, the 70 edges 0–3 and 3–5 merge into 0–0.5. The 300 edge and the
        // reversed 7–6 edge are skipped, and 6–10 becomes 0.6–1.0.
        assertEquals(listOf(LimitSegment(0.0, 0.5, 70), LimitSegment(0.6, 1.0, 50)),
            parseTraceLimits("""{"shape":${TestRoutes.quote(encodePolyline(line))},"edges":[$edges]}"""))
        // A reply with no shape gives an empty list.
        assertEquals(emptyList<LimitSegment>(), parseTraceLimits("""{"edges":[]}"""))
        // Long lines are thinned but keep their last point.
        val long = (0 until 6002).map { LatLon(3.0 + it * 1e-5, 101.7) }
        val request = traceLimitsRequest(long)
        // 6002 points are thinned to 2002 lat entries, and the last one, 3.0 + 6001e-5 = 3.06001,
        // is kept.
        assertEquals(2002, Regex("\"lat\"").findAll(request).count())
        assertTrue(request.contains(""""lat":3.06001,"lon":101.7}]"""))
    }

    @Test
    fun speedAlertAndCameraWatcher() {
        val alert = SpeedAlert()
        // step takes speed, limit and time in ms. 55 against 50 is not over, but 56 is; the second
        // value first turns true 3 s after going over.
        assertEquals(false to false, alert.step(55, 50, 0))
        assertEquals(true to false, alert.step(56, 50, 0))
        assertEquals(true to true, alert.step(60, 50, 3000))
        // Once sounded, the alert stays quiet at 40 s and sounds again at 48 s.
        assertEquals(true to false, alert.step(60, 50, 40_000))
        assertEquals(true to true, alert.step(60, 50, 48_000))
        // Back under the limit restarts the hold.
        assertEquals(false to false, alert.step(50, 50, 49_000))
        assertEquals(true to false, alert.step(60, 50, 100_000))

        // The camera is 2000 m along the route. step returns the distance left and a callout,
        // which is 1000 and then 500.
        val watcher = CameraWatcher(listOf(RouteCamera(3.0, 101.0, 2000.0)))
        assertEquals(1100 to null, watcher.step(900.0))
        assertEquals(900 to 1000, watcher.step(1100.0))
        // At 850 m left the 1000 callout is not repeated.
        assertEquals(850 to null, watcher.step(1150.0))
        assertEquals(450 to 500, watcher.step(1550.0))
        assertEquals(150 to null, watcher.step(1850.0)) // under 0.8 of 200: silent
        // At 10 m left both values are null.
        assertEquals(null to null, watcher.step(1990.0))
    }

    @Test
    fun incidentsOnTheRouteAreShownSpokenOnceAndAskedAbout() {
        val engine = DriveEngine()
        engine.start(TestRoutes.reply())
        // The crash is active at point 8, the "alien" kind is dropped, and the flood lies off the
        // route.
        val list = engine.setIncidents("""{"incidents":[
            {"id":"a","kind":"crash","lat":${pts[8].lat},"lon":101.7,"state":"Active"},
            {"id":"b","kind":"alien","lat":${pts[8].lat},"lon":101.7},
            {"id":"c","kind":"flood","lat":3.5,"lon":101.7,"state":"Active"}]}""")
        // The off-route flood is still listed.
        assertEquals(listOf("a", "c"), list.map { it.id })
        val u = engine.update(at(3))!!
        // From point 3 the crash is five points ahead, shown as 550 m.
        assertEquals("Crash in 550 m", u.incidentText)
        assertEquals("crash", u.incidentKind)
        assertTrue(u.speak!!.endsWith("Crash reported ahead"))
        // The incident alert is spoken once.
        assertEquals(null, engine.update(at(4))!!.speak)
        val close = engine.update(at(7))!!
        assertEquals("a", close.promptIncidentId)
        assertEquals("Is the Crash still there?", close.promptText)
        // Answering stops the prompt for that incident on the next update.
        engine.markAnswered("a")
        assertNull(engine.update(at(7))!!.promptIncidentId)
        assertEquals(emptyList<Incident>(), engine.setIncidents("not json"))
    }
    @Test
    fun aBendAheadIsShownThenSpokenWithItsAdvisorySpeed() {
        // 1 km north, a 90° right bend of 60 m radius, then 1 km east.
        val m = 1.0 / 111_195.0
        val cosLat = kotlin.math.cos(Math.toRadians(3.0))
        fun p(north: Double, east: Double) = LatLon(3.0 + north * m, 101.7 + east * m / cosLat)
        // 51 points 20 m apart heading north, 18 arc points at 5° steps, then 50 points 20 m apart
        // heading east.
        val line = (0..50).map { p(it * 20.0, 0.0) } +
            (1..18).map { val a = Math.toRadians(it * 5.0); p(1000 + 60 * kotlin.math.sin(a), 60 - 60 * kotlin.math.cos(a)) } +
            (1..50).map { p(1060.0, 60 + it * 20.0) }
        val curves = Curves.find(my.jalvotix.shared.geo.Line(line), emptyList())
        assertEquals(listOf("sharp" to "right"), curves.map { it.severity to it.side })
        val engine = DriveEngine()
        engine.start("""{"geometry":${TestRoutes.quote(encodePolyline(line))},"maneuvers":[{"type":1,"meters":0,"seconds":0,"beginIndex":0,"endIndex":0}]}""")
        fun at(i: Int) = engine.update(Fix(line[i].lat, line[i].lon, 5.0, 20.0, 0.0))!!
        // Point 30, 600 m along, is 400 m before the bend, and no curve is shown.
        assertNull(at(30).curveText)
        // At point 37, 260 m before the bend, the curve is shown but not spoken; the fixes carry
        // speed 20 and the level reads "over".
        val shown = at(37)
        assertEquals("Sharp curve right", shown.curveText)
        assertEquals(curves[0].advisoryKmh, shown.curveAdvisoryKmh)
        assertEquals("over", shown.curveLevel)
        assertNull(shown.speak)
        // At point 43 the advisory is spoken once, and point 44 stays silent.
        assertEquals("Sharp curve right, slow to ${curves[0].advisoryKmh}", at(43).speak)
        assertNull(at(44).speak)
        // With curve warnings off, the curve text is cleared.
        engine.setWarnings(limits = true, curves = false, cameras = true)
        assertNull(at(45).curveText)
    }
}
