/*
 * Checks how a route is obtained and turned into a reply. The suites cover how `ChoosingRoutes`
 * picks between a server source and a phone source, how `OnPhoneRoutes` builds a `PhoneRouter`
 * request and reshapes its multi-leg answer, how `NavServiceRoutes` and the settings fetch behave
 * over HTTP, and how the routing pack manifest is validated and its file addresses resolved. Two
 * fakes stand in for the real sources: `Fake` answers with its own name or throws a chosen error
 * code, and `Router` records every request JSON it is given. Every failure path is read back
 * through `codeOf`, which turns a `RouteUnavailable` into its code string.
 */
package my.jalvotix.shared.net

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.TestRoutes
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.encodePolyline
import my.jalvotix.shared.guidance.parseRouteReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RoutingTest {
    /**
     * Fixed start and end points, about 2.2 km apart in latitude, shared by every route call in
     * this class.
     */
    private val a = LatLon(3.0, 101.7)
    private val b = LatLon(3.02, 101.71)

    /**
     * A route source whose reply is its own name, so an assertion can show which source answered.
     * A non-null `fail` becomes the code of the thrown `RouteUnavailable`, and `waitMs` holds the
     * answer or the failure back long enough to exceed the chooser's wait.
     */
    private class Fake(val name: String, val fail: String? = null, val waitMs: Long = 0) : RouteSource {
        // Counts calls. It goes up before the delay and before any throw, so a source that was
        // asked and then failed still counts.
        var asked = 0
        override suspend fun route(from: LatLon, to: LatLon, heading: Int?, profile: String, options: RouteOptions): String {
            // Counting first means a slow call that the chooser abandons is also recorded.
            asked++
            if (waitMs > 0) delay(waitMs)
            if (fail != null) throw RouteUnavailable(fail)
            return name
        }
    }

    /**
     * Builds the chooser with the given mode and wait, passing null for the first two constructor
     * arguments. The `!!` holds because `with` returns null only when both sources are null, as
     * checked further down. The default wait is 4000 ms.
     */
    private fun choose(server: RouteSource?, phone: RouteSource?, mode: OnPhoneMode, waitMs: Long = 4000) =
        ChoosingRoutes(null, null, mode, waitMs).with(server, phone)!!

    /**
     * The `fail` inside `try` throws an `AssertionError`. That is not a `RouteUnavailable`, so it
     * escapes the catch and fails the test. The trailing empty string is never reached; it only
     * gives the `try` expression a `String` type.
     */
    private fun codeOf(block: suspend () -> Unit): String = runBlocking {
        try { block(); fail("no error"); "" } catch (e: RouteUnavailable) { e.code }
    }

    @Test
    fun routeChoiceFollowsTheModeAndFallsBackOnlyWhenUnavailable() = runBlocking {
        // OFF never uses the phone, even when the server is down.
        val phone = Fake("phone")
        // In OFF mode a server outage reaches the caller as it is, and the phone is never asked.
        assertEquals("route.unavailable", codeOf { choose(Fake("s", "route.unavailable"), phone, OnPhoneMode.OFF).route(a, b) })
        assertEquals(0, phone.asked)
        // OFFLINE prefers the server and moves to the phone only on `route.unavailable`. FIRST
        // reverses that order, falling back to the server when the phone is unavailable.
        assertEquals("server", choose(Fake("server"), phone, OnPhoneMode.OFFLINE).route(a, b))
        assertEquals("phone", choose(Fake("s", "route.unavailable"), phone, OnPhoneMode.OFFLINE).route(a, b))
        assertEquals("phone", choose(Fake("server"), phone, OnPhoneMode.FIRST).route(a, b))
        assertEquals("server", choose(Fake("server"), Fake("p", "route.unavailable"), OnPhoneMode.FIRST).route(a, b))
        // A refusal ("no road") is an answer, not an outage: no fallback.
        val spare = Fake("phone")
        // The same backup is not asked after a `route.failed`, which proves a refusal ends the
        // choice.
        assertEquals("route.failed", codeOf { choose(Fake("s", "route.failed"), spare, OnPhoneMode.OFFLINE).route(a, b) })
        assertEquals(0, spare.asked)
        // The backup's own refusal wins over the first source's outage; its outage does not.
        assertEquals("route.failed", codeOf { choose(Fake("s", "route.unavailable"), Fake("p", "route.failed"), OnPhoneMode.OFFLINE).route(a, b) })
        // A slow server counts as unavailable when a backup exists.
        assertEquals("phone", choose(Fake("server", waitMs = 2000), phone, OnPhoneMode.OFFLINE, waitMs = 50).route(a, b))
        // With no backup, the limit is ignored and the 100 ms server reply is still awaited.
        assertEquals("server", choose(Fake("server", waitMs = 100), null, OnPhoneMode.OFFLINE, waitMs = 50).route(a, b))
        assertNull(ChoosingRoutes(null, null).with(null, null))
        // Parsing trims the text and ignores case. Text it does not recognise falls back to OFF
        // rather than failing.
        assertEquals(OnPhoneMode.FIRST, OnPhoneMode.parse(" First "))
        assertEquals(OnPhoneMode.OFF, OnPhoneMode.parse("sometimes"))
    }

    /**
     * A phone router that appends each request JSON to `asked` and answers through the lambda. A
     * lambda that throws `PhoneRouterError` simulates a router failure.
     */
    private class Router(val answer: (String) -> String) : PhoneRouter {
        val asked = ArrayList<String>()
        /**
         * `route` and `traceAttributes` share one log, so `asked.single()` proves exactly one
         * request of either kind.
         */
        override fun route(requestJson: String): String { asked += requestJson; return answer(requestJson) }
        override fun traceAttributes(requestJson: String): String { asked += requestJson; return answer(requestJson) }
    }

    /**
     * Five points heading north. `leg2` starts at leg1's last point (3.004, 101.7) and heads east,
     * so the two legs share a point.
     */
    private val leg1 = (0..4).map { LatLon(3.0 + it * 0.001, 101.7) }
    private val leg2 = (0..3).map { LatLon(3.004, 101.7 + it * 0.001) }
    /**
     * Builds a trip with one leg per point list. Each leg has an encoded shape and one maneuver
     * spanning the whole leg, with a blank second street name, two lanes, a padded exit number and
     * a repeated toward. The lengths are in km: 0.4445 per maneuver and 0.7775 for the summary.
     */
    private fun valhallaTrip(vararg legs: List<LatLon>) = """{"legs":[${legs.joinToString(",") { l ->
        """{"shape":${TestRoutes.quote(encodePolyline(l))},"maneuvers":[
          {"type":1,"length":0.4445,"time":40.5,"begin_shape_index":0,"end_shape_index":${l.size - 1},"street_names":["Jalan A",""],
           "lanes":[{"directions":1},{"directions":4,"active":4}],
           "sign":{"exit_number_elements":[{"text":" 12 "}],"exit_toward_elements":[{"text":"Ipoh"},{"text":"Ipoh"}]}}]}"""
    }}],"summary":{"length":0.7775,"time":70}}"""

    @Test
    fun onPhoneRoutesTurnValhallaRepliesIntoRoutesAndErrorsIntoKeys() = runBlocking {
        // The main trip has both legs. Of the two alternates, one is a valid one-leg trip and one
        // has no legs.
        val router = Router { """{"trip":${valhallaTrip(leg1, leg2)},"alternates":[{"trip":${valhallaTrip(leg1)}},{"trip":{"legs":[]}}]}""" }
        val routes = OnPhoneRoutes(router)
        // A negative heading, the `motorbike` profile, toll avoidance and one via point, so each
        // mapping into the request can be checked.
        val json = routes.route(a, b, heading = -90, profile = "motorbike", options = RouteOptions(avoidTolls = true, via = listOf(leg1[2])))
        val request = Json.parseToJsonElement(router.asked.single()).jsonObject
        // The `motorbike` profile goes out as costing `motorcycle`.
        assertEquals("motorcycle", request["costing"]!!.jsonPrimitive.content)
        // -90 is normalised into 0..359: -90 + 360 = 270.
        assertEquals(270, request["locations"]!!.jsonArray[0].jsonObject["heading"]!!.jsonPrimitive.int)
        // The via point sits between start and end as location 1, typed as a pass-through point.
        assertEquals("through", request["locations"]!!.jsonArray[1].jsonObject["type"]!!.jsonPrimitive.content)
        // Toll avoidance becomes `use_tolls` 0 under the options of the chosen costing.
        assertTrue(request.toString().contains(""""costing_options":{"motorcycle":{"use_tolls":0.0}}"""))

        val root = Json.parseToJsonElement(json).jsonObject
        // The alternate with no legs is dropped, leaving one alternative.
        assertEquals(1, root["alternatives"]!!.jsonArray.size)
        val reply = parseRouteReply(json)
        // Legs join on their shared point; the second leg's indices move along.
        assertEquals(encodePolyline(leg1 + leg2.drop(1)), reply.geometry)
        // Leg 2's maneuver begins at its own index 0, which is shifted by leg 1's last index 4.
        assertEquals(listOf(0, 4), reply.maneuvers.map { it.beginIndex })
        // 0.4445 km × 1000 = 444.5 m.
        assertEquals(444.0, reply.maneuvers[0].meters, 0.0) // 444.5 rounds half to even
        // The blank street name is dropped.
        assertEquals(listOf("Jalan A"), reply.maneuvers[0].streetNames)
        // The exit number `" 12 "` is trimmed, and the repeated toward appears only once.
        assertEquals("12", reply.maneuvers[0].sign!!.number)
        assertEquals(listOf("Ipoh"), reply.maneuvers[0].sign!!.toward)
        assertEquals(2, reply.maneuvers[0].lanes!!.size)
        // The summary 0.7775 km is 777.5 m, which rounds half to even to 778.
        assertEquals(778.0, reply.meters!!, 0.0)

        // The `walk` profile has no on-phone costing, so it is reported as unavailable rather than
        // refused.
        assertEquals("route.unavailable", codeOf { routes.route(a, b, null, "walk", RouteOptions()) })
        // A router error carrying a code counts as a refusal. One with no code, only a message,
        // counts as an outage.
        assertEquals("route.failed", codeOf { OnPhoneRoutes(Router { throw PhoneRouterError(442) }).route(a, b) })
        assertEquals("route.unavailable", codeOf { OnPhoneRoutes(Router { throw PhoneRouterError(null, "no tiles") }).route(a, b) })
        // A reply whose trip has no legs is a refusal.
        assertEquals("route.failed", codeOf { OnPhoneRoutes(Router { """{"trip":{"legs":[]}}""" }).route(a, b) })
    }

    @Test
    fun serviceRoutesAndSettingsOverHttp() = runBlocking {
        // Mutable, so one server can answer 200, 404 and 503 to later calls.
        var status = 200
        val seen = ArrayList<String>()
        // Each request is logged as method, path, Authorization header, Content-Type header and
        // body. The handler returns a status paired with a body.
        val (server, url) = TestRoutes.serve { ex, body ->
            seen += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestHeaders.getFirst("Content-Type")} $body"
            when (ex.requestURI.path) {
                "/navigate/config.json" -> 200 to """{"onPhoneRouting":{"mode":"FIRST","pack":"https://x/p.json"},"places":" ","emergency":{"police":"911"}}"""
                else -> status to if (status == 200) TestRoutes.reply() else "nope"
            }
        }
        try {
            val routes = NavServiceRoutes(url, "tok")
            // Five alternatives are requested, but the request that is sent carries 2.
            assertEquals(TestRoutes.reply(), routes.route(a, b, 90, "car", RouteOptions(alternatives = 5)))
            val sent = seen.single()
            // The route call goes to `/api/v1/route` under the given base URL, with the token as a
            // Bearer header and a JSON body.
            assertTrue(sent, sent.startsWith("POST /api/v1/route Bearer tok application/json"))
            assertTrue(sent, sent.contains(""""heading":90""") && sent.contains(""""alternatives":2"""))
            status = 404
            // 404 is read as a refusal.
            assertEquals("route.failed", codeOf { routes.route(a, b) })
            status = 503
            // 503 is read as an outage.
            assertEquals("route.unavailable", codeOf { routes.route(a, b) })
            // Port 1 refuses the connection, which is also an outage.
            assertEquals("route.unavailable", codeOf { NavServiceRoutes("http://127.0.0.1:1/", "").route(a, b) })

            val settings = fetchServiceSettings(url)
            // The mode text `FIRST` comes back lower-cased.
            assertEquals("first", settings.onPhoneMode)
            // `minTier` is absent from the JSON, so this is its default.
            assertEquals("mid", settings.minTier)
            assertEquals("https://x/p.json", settings.pack)
            // A blank `places` string becomes null.
            assertNull(settings.places)
            assertEquals("911", settings.emergency!!.numbers["police"])
            // An empty object gives exactly the default settings. A JSON value that is not an
            // object throws `RouteUnavailable` instead.
            assertEquals(ServiceSettings(), parseServiceSettings("{}"))
            assertEquals("route.unavailable", codeOf { parseServiceSettings("[1]") })

            // The engine routes through the service once configured, and keeps no alternatives
            // for reroutes.
            status = 200
            val engine = DriveEngine()
            // Before `configureService` the engine has no source and reports an outage.
            assertEquals("route.unavailable", codeOf { engine.routeTo(a, b) })
            engine.configureService(url, "")
            assertEquals(TestRoutes.reply(), engine.routeTo(a, b))
            assertEquals("911", engine.loadServiceSettings().emergency!!.numbers["police"])
            assertEquals("911", engine.emergency.numbers["police"])
        } finally {
            // `stop(0)` in `finally` shuts the server down at once, even when an assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun phoneModeInTheEngineRoutesOnThePhone() = runBlocking {
        val engine = DriveEngine()
        // Port 1 refuses connections, so the service source is always unavailable here.
        engine.configureService("http://127.0.0.1:1/", "")
        val router = Router { """{"trip":${valhallaTrip(leg1)}}""" }
        engine.usePhoneRouter(router)
        assertTrue(engine.hasPhoneRouter)
        engine.setOnPhoneMode("offline")
        // The reply is marked with source `phone`.
        assertEquals("phone", Json.parseToJsonElement(engine.routeTo(a, b)).jsonObject["source"]!!.jsonPrimitive.content)
        // A null mode switches phone routing off, so the service outage reaches the caller.
        engine.setOnPhoneMode(null)
        assertEquals("route.unavailable", codeOf { engine.routeTo(a, b) })
        // Proves the phone was asked at most once: not again after the mode was cleared.
        assertFalse(router.asked.size > 1)
    }
    @Test
    fun routingPackManifestsAreCheckedAndTheirAddressesResolved() {
        val sha = "0".repeat(64)
        // Builds one manifest file entry. Every entry has `unpackedBytes` 20.
        fun file(name: String, bytes: Long = 10, digest: String = sha) =
            """{"name":"$name","url":"$name.gz","bytes":$bytes,"sha256":"$digest","unpackedBytes":20}"""
        // The unknown `extra` field is ignored. The totals are 10 + 5 = 15 download bytes and 20 +
        // 20 = 40 unpacked bytes.
        val m = parseRoutingPackManifest("""{"format":1,"version":"2026-01","extra":1,"files":[${file("valhalla_tiles.tar")},${file("traffic.tar", 5)}]}""")!!
        assertEquals(15L, m.downloadBytes)
        assertEquals(40L, m.unpackedBytes)
        // Writing the manifest out and parsing it again gives an equal manifest.
        assertEquals(m, parseRoutingPackManifest(m.toJson()))
        // Rejected in turn: format 2, a manifest without `valhalla_tiles.tar`, a zero-byte file,
        // an upper-case digest and a name containing `..`.
        assertNull(parseRoutingPackManifest("""{"format":2,"version":"x","files":[${file("valhalla_tiles.tar")}]}"""))
        assertNull(parseRoutingPackManifest("""{"format":1,"version":"x","files":[${file("traffic.tar")}]}"""))
        assertNull(parseRoutingPackManifest("""{"format":1,"version":"x","files":[${file("valhalla_tiles.tar", 0)}]}"""))
        assertNull(parseRoutingPackManifest("""{"format":1,"version":"x","files":[${file("valhalla_tiles.tar", digest = "A".repeat(64))}]}"""))
        assertNull(parseRoutingPackManifest("""{"format":1,"version":"x","files":[${file("../etc.tar")}]}"""))

        // An absolute URL is kept as it is.
        assertEquals("https://cdn/x.gz", resolveAddress("https://h/p/m.json", "https://cdn/x.gz"))
        // A leading slash resolves against the host root, and the manifest's query is dropped.
        assertEquals("https://h/x.gz", resolveAddress("https://h/p/m.json?v=1", "/x.gz"))
        // A plain name resolves against the manifest's directory.
        assertEquals("https://h/p/x.gz", resolveAddress("https://h/p/m.json?v=1", "x.gz"))
        // With no path, the host root is the base.
        assertEquals("https://h/x.gz", resolveAddress("https://h", "x.gz"))
        // A `file:` base leaves a relative name unchanged.
        assertEquals("x.gz", resolveAddress("file:/m.json", "x.gz"))
    }
}
