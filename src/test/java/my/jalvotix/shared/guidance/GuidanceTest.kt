/*
 * Unit tests for guidance: instruction text and distance and duration formatting, voice prompts,
 * junction counts from a local test server, lane pictures and signs, reroute choice, and the route
 * search. The English translator drives most wording checks. The DriveEngine tests pass a lambda
 * that reads a local clock variable, so the test sets time by assigning to it. Server-backed
 * blocks stop their server in finally. Route searches go through a recording RouteSource, so the
 * headings asked for can be checked afterwards.
 */
package my.jalvotix.shared.guidance

import kotlinx.coroutines.runBlocking
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.TestRoutes
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.i18n.Translator
import my.jalvotix.shared.net.RouteOptions
import my.jalvotix.shared.net.RouteSource
import my.jalvotix.shared.net.RouteUnavailable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GuidanceTest {
    private val en = Translator.forLanguage("en")
    /**
     * Builds an InstructionInput with at most one street (listOfNotNull drops a null street) and
     * returns only the text of its description.
     */
    private fun text(type: Int, street: String? = null, exit: Int? = null, junction: JunctionCount? = null, transit: TransitInfo? = null) =
        describe(InstructionInput(type, listOfNotNull(street), exit, transit, junction), en).text

    @Test
    fun instructionsAndTheirDistances() {
        assertEquals("Turn left onto Jalan Ampang", text(15, "Jalan Ampang"))
        // Type 99 comes out as the plain "Continue straight".
        assertEquals("Continue straight", text(99))
        assertEquals("At the roundabout, take exit 2", text(26, exit = 2))
        // An exit of 0 gives "Enter the roundabout" rather than "exit 0".
        assertEquals("Enter the roundabout", text(26, exit = 0))
        assertEquals("Take the 2nd left onto Jalan Ampang", text(15, "Jalan Ampang", junction = JunctionCount(2, "left")))
        // A third JunctionCount field, here "after", adds the ", after the traffic light" clause.
        assertEquals("Take the 3rd right, after the traffic light", text(9, junction = JunctionCount(3, "right", "after")))
        // No ordinal for 12: the plain phrasing.
        assertEquals("Turn right", text(10, junction = JunctionCount(12, "right")))
        assertEquals("Take LRT towards Gombak", text(30, transit = TransitInfo("LRT", "Gombak")))
        // Without TransitInfo the line and direction are left out and generic wording is used.
        assertEquals("Take public transport", text(30))
        // A language without its own text falls back to English, and an unknown key shows itself.
        assertEquals("Turn right", describe(InstructionInput(10), Translator.forLanguage("ms")).text)
        assertEquals("no.such.key", en("no.such.key"))

        // Displayed distances round in coarser steps as they grow: 3 shows as 10 m, 187 as 190 m,
        // 437 as 450 m, 1234 as 1.2 km and 12500 as 13 km; a negative value gives empty text.
        assertEquals(listOf("10 m", "190 m", "450 m", "1.2 km", "13 km", ""),
            listOf(3.0, 187.0, 437.0, 1234.0, 12500.0, -1.0).map { formatDistance(it, en) })
        // 10 s rounds up to 1 min, and 3900 s shows zero-padded minutes as "1 h 05 min". An exact
        // 7200 s drops the minutes part.
        assertEquals(listOf("1 min", "59 min", "1 h 05 min", "2 h"), listOf(10.0, 3540.0, 3900.0, 7200.0).map { formatDuration(it, en) })
        // Spoken distances spell out their units and round more coarsely: 980 becomes the singular
        // "1 kilometer" and 2300 becomes "2.5 kilometers".
        assertEquals(listOf("50 meters", "600 meters", "1 kilometer", "2.5 kilometers", "13 kilometers"),
            listOf(20.0, 620.0, 980.0, 2300.0, 12600.0).map { spokenDistance(it, en) })
        assertEquals("1 hour 30 minutes", spokenDuration(5400.0, en))
    }

    @Test
    fun voicePlannerSpeaksEachStageOnceAndChainsCloseTurns() {
        // Points are 0.001° of latitude apart on one meridian, about 111 m each, which matches the
        // 1110 m over ten segments in the JSON below.
        val points = (0..20).map { LatLon(3.0 + it * 0.001, 101.7) }
        // Maneuvers: one over indexes 0–10, a right turn onto Jalan A over 10–12, a left over
        // 12–20, and a zero-length one at index 20.
        val route = prepareRoute(parseRouteReply("""{"geometry":${TestRoutes.quote(my.jalvotix.shared.geo.encodePolyline(points))},"maneuvers":[
            {"type":1,"meters":1110,"seconds":80,"beginIndex":0,"endIndex":10},
            {"type":10,"meters":222,"seconds":20,"beginIndex":10,"endIndex":12,"streetNames":["Jalan A"]},
            {"type":15,"meters":888,"seconds":60,"beginIndex":12,"endIndex":20},
            {"type":4,"meters":0,"seconds":0,"beginIndex":20,"endIndex":20}]}"""))
        val voice = VoicePlanner(en)
        // Puts the car at point i. next is the first maneuver more than 1 m beyond that spot, and
        // the picture carries the distance to it; the other numeric fields are zero.
        fun say(i: Int, state: DriveState = DriveState.NAVIGATING): String? {
            val along = route.line.cumulative[i]
            val next = route.maneuvers.indexOfFirst { it.at > along + 1 }
            return voice.say(GuidancePicture(state, along, 0.0, 0.0, 0.0, 0.0, 0, next, route.maneuvers[next], route.maneuvers[next].at - along, i), route, 20.0)
        }
        // From point 1 the right turn at point 10 is about 1000 m away, and nothing is said.
        assertNull(say(1))
        // From point 6 the turn is four segments away, about 445 m, and is announced as 450
        // meters.
        assertEquals("In 450 meters, turn right onto Jalan A", say(6))
        assertNull(say(7))
        // The next turn is 222 m on, so it is chained.
        assertEquals("Turn right onto Jalan A. Then turn left", say(9))
        // The same stage is not spoken twice.
        assertNull(say(9))
        assertEquals("Rerouting", say(13, DriveState.OFF_ROUTE))
        assertNull(say(13, DriveState.OFF_ROUTE))
        // Off-route and arrival each speak their phrase once. A repeat call in the same state
        // returns null.
        assertEquals("You have arrived", say(19, DriveState.ARRIVED))
        assertNull(say(19, DriveState.ARRIVED))
        // sample() gives a fixed preview phrase that does not depend on any route.
        assertEquals("In 500 meters, turn right onto Jalan Ampang", VoicePlanner(en).sample())
    }

    @Test
    fun junctionCountsComeFromTheServiceAndShapeTheSpokenTurn() = runBlocking {
        val pts = TestRoutes.NORTH_THEN_EAST
        var asked = ""
        val (server, url) = TestRoutes.serve { ex, body ->
            asked = ex.requestURI.path + " " + body
            // Junctions sit at points 17, 18 and 19, one at lat 3.02 has a signal, one is far away
            // at 5,5, and one has a non-numeric lat.
            200 to """{"junctions":[{"lat":${pts[17].lat},"lon":101.7,"right":1},{"lat":${pts[18].lat},"lon":101.7,"right":2,"left":1},
                {"lat":${pts[19].lat},"lon":101.7,"left":1},{"lat":3.02,"lon":101.7,"right":1,"signal":true},{"lat":5,"lon":5,"right":1},{"lat":"x"}]}"""
        }
        try {
            var clock = 0L
            val engine = DriveEngine { clock }
            engine.configureService(url, "")
            engine.start(TestRoutes.reply())
            fun at(i: Int) = Fix(pts[i].lat, pts[i].lon, 5.0, 14.0, 0.0)
            // At point 5 no junction request is wanted. At point 8 one is.
            assertFalse(engine.update(at(5))!!.junctionsWanted)
            assertTrue(engine.update(at(8))!!.junctionsWanted)
            // Asked once per turn.
            assertFalse(engine.update(at(9))!!.junctionsWanted)
            // fetchJunctions sends the request, and applyJunctions folds the reply into the
            // current turn. The recorded path and body show the /api/v1/route/junctions endpoint
            // with a points array.
            engine.applyJunctions(engine.fetchJunctions())
            assertTrue(asked, asked.startsWith("/api/v1/route/junctions {\"points\":[["))
            val u = engine.update(at(16))!!
            // With the counts applied, both the spoken prompt and the banner text name the 3rd
            // right and the traffic light.
            assertEquals("In 450 meters, take the 3rd right onto Jalan Ampang, at the traffic light", u.speak)
            assertEquals("Take the 3rd right onto Jalan Ampang, at the traffic light", u.nextText)
            clock += 1000
            val near = engine.update(at(17))!!
            assertEquals("right", near.junctionSide)
            // Each ladder entry is three fields joined by "|". Junction 1 is passed, 2 is next and
            // 3 is the target.
            assertEquals(listOf("1|passed|0", "2|next|0", "3|target|1"), near.junctionLadder)
        } finally {
            server.stop(0)
        }
        // Failed fetches back off for 20 s, and an answer for another turn is dropped.
        var clock = 0L
        // No service is configured on this engine, so the fetch requested at point 8 fails.
        val engine = DriveEngine { clock }
        engine.start(TestRoutes.reply())
        fun at(i: Int) = Fix(pts[i].lat, pts[i].lon, 5.0, 14.0, 0.0)
        assertTrue(engine.update(at(8))!!.junctionsWanted)
        engine.applyJunctions(engine.fetchJunctions())
        clock += 10_000
        // 10 s after the failure no new request is wanted; 21 s after, one is.
        assertFalse(engine.update(at(9))!!.junctionsWanted)
        clock += 11_000
        assertTrue(engine.update(at(9))!!.junctionsWanted)
        // The reply is keyed 7, which is not the current turn, so it is ignored and the later
        // prompt stays a plain right turn.
        engine.applyJunctions(7 to """{"junctions":[{"lat":${pts[18].lat},"lon":101.7,"right":1}]}""")
        assertEquals("In 450 meters, turn right onto Jalan Ampang", engine.update(at(16))!!.speak)
    }

    @Test
    fun lanePicturesAndSigns() {
        val exitRight = 20
        val lanes = listOf(LaneReply(2), LaneReply(2), LaneReply(2 or 32, 32))
        // With exitRight the picture reports kind "exit" on the right. Only the third lane, the
        // one with 32 in both fields, is both a branch and taken.
        val pic = JunctionView.picture(exitRight, lanes)!!
        assertEquals("exit" to "right", pic.kind to pic.side)
        assertEquals(listOf(false, false, true), pic.lanes.map { it.branch })
        assertEquals(listOf(false, false, true), pic.lanes.map { it.take })
        // Without usable lane data: three lanes, the outer one taken.
        assertEquals(listOf(true, false, false), JunctionView.picture(24, null)!!.lanes.map { it.take })
        // Type 10 gives no picture.
        assertNull(JunctionView.picture(10, lanes))
        // strip renders each lane as three "|"-joined numbers. A single lane gives null.
        assertEquals(listOf("2|0|0", "2|0|0", "34|32|0"), JunctionView.strip(lanes))
        assertNull(JunctionView.strip(listOf(LaneReply(2))))
        // The output takes "12" and "E2" but not "Exit 12", and it joins only the first two
        // destinations with " · ", dropping "Rawang".
        assertEquals(Triple("12", "E2", "Ipoh · Kuala Kubu"), JunctionView.signLines(SignReply("12", listOf("Exit 12", "E2"), listOf("Ipoh", "Kuala Kubu", "Rawang"))))
        // A sign with only a name leaves the first two lines null.
        assertEquals(Triple(null, null, "Plaza"), JunctionView.signLines(SignReply(name = "Plaza")))
    }

    private val dest = LatLon(3.02, 101.71)
    /**
     * Builds a reply with one maneuver at index 0 and, when uturnAt is set, a type-12 maneuver at
     * that index, which the tests below treat as turning round.
     */
    private fun reply(points: List<LatLon>, seconds: Double, uturnAt: Int? = null) = RouteReply(
        my.jalvotix.shared.geo.encodePolyline(points), 6, null, seconds,
        listOfNotNull(ManeuverReply(1, 0.0, 0.0, 0, 0), uturnAt?.let { ManeuverReply(12, 0.0, 0.0, it, it) }))
    private val straight = listOf(LatLon(3.0, 101.7), LatLon(3.003, 101.7), dest)

    @Test
    fun rerouteChoiceKeepsTheWayAheadUnlessItTurnsRoundOrDetours() {
        // The first argument is the way ahead and the second the plain route. Ahead is kept here
        // even though it is 100 s slower.
        assertEquals(RerouteChoice.AHEAD, chooseReroute(reply(straight, 600.0), reply(straight, 500.0), dest))
        // If only the way ahead turns round, whyNot gives UTURN and chooseReroute falls back to
        // PLAIN.
        assertEquals(RejectReason.UTURN, whyNot(reply(straight, 600.0, uturnAt = 1), reply(straight, 500.0), dest))
        assertEquals(RerouteChoice.PLAIN, chooseReroute(reply(straight, 600.0, uturnAt = 1), reply(straight, 500.0), dest))
        // Both turn round: the way ahead is kept when it is at most 60 s slower.
        assertEquals(RerouteChoice.AHEAD, chooseReroute(reply(straight, 540.0, uturnAt = 1), reply(straight, 500.0, uturnAt = 1), dest))
        // Twice the plain duration, 1200 against 600 s, is rejected as DETOUR.
        assertEquals(RejectReason.DETOUR, whyNot(reply(straight, 1200.0), reply(straight, 600.0), dest))
        // A route whose last point falls short of dest is ELSEWHERE, even with no plain
        // alternative.
        assertEquals(RejectReason.ELSEWHERE, whyNot(reply(straight.dropLast(1), 100.0), null, dest))
        assertEquals(RerouteChoice.PLAIN, chooseReroute(null, reply(straight, 500.0), dest))
    }

    /**
     * Records every heading asked for and answers through the given lambda.
     */
    private class Source(val answer: (Int?, LatLon) -> String) : RouteSource {
        val headings = ArrayList<Int?>()
        override suspend fun route(from: LatLon, to: LatLon, heading: Int?, profile: String, options: RouteOptions): String {
            // Appends are locked on the list, so concurrent calls cannot interleave their writes.
            synchronized(headings) { headings += heading }
            return answer(heading, from)
        }
    }

    /**
     * Serialises a RouteReply back into the service's JSON shape, with meters and seconds zeroed
     * on each maneuver.
     */
    private fun json(r: RouteReply) = """{"geometry":${TestRoutes.quote(r.geometry)},"seconds":${r.seconds},"maneuvers":[${r.maneuvers.joinToString(",") {
        """{"type":${it.type},"meters":0,"seconds":0,"beginIndex":${it.beginIndex},"endIndex":${it.endIndex}}""" }}]}"""

    @Test
    fun findNewRouteAsksBothWaysAndRetriesFurtherAheadWhenTheRouteTurnsRound() = runBlocking {
        val moving = Fix(3.0, 101.7, 5.0, 10.0, 0.0)
        val ahead = json(reply(straight, 600.0))
        val both = Source { h, _ -> if (h == null) json(reply(straight, 500.0)) else ahead }
        // A moving fix asks with no heading and with heading 0. The heading-0 answer wins even
        // though it is 100 s slower.
        assertEquals(ahead, findNewRoute(both, moving, dest).json)
        assertEquals(setOf(null, 0), both.headings.toSet())

        // Every answer turns round at once, except from 700 m ahead.
        val turning = json(reply(straight, 500.0, uturnAt = 1))
        // Only a request with a heading from north of lat 3.006, about 670 m on, avoids turning
        // round.
        val farther = Source { h, from -> if (h != null && from.lat > 3.006) ahead else turning }
        assertEquals(ahead, findNewRoute(farther, moving, dest).json)
        // Only the request facing ahead answers: its route is taken, though it turns round.
        val aheadOnly = Source { h, _ -> if (h == null) throw RouteUnavailable("route.unavailable") else turning }
        // The request without a heading fails, so the turning route from the request facing ahead
        // is used.
        assertEquals(turning, findNewRoute(aheadOnly, moving, dest).json)

        // Standing still: one request, without a heading; its refusal is passed on.
        val refusing = Source { _, _ -> throw RouteUnavailable("route.failed") }
        // With speed 0 only the request without a heading is made, and its RouteUnavailable code
        // reaches the caller.
        val code = try { findNewRoute(refusing, moving.copy(speed = 0.0), dest); "" } catch (e: RouteUnavailable) { e.code }
        assertEquals("route.failed", code)
        assertEquals(listOf<Int?>(null), refusing.headings)
        assertTrue(Line(straight).total > 0)
    }
}
