/*
 * Checks the engine's routing and service features through Dart calls. These cover language and
 * texts, settings and place packs loaded from the service, route preview and steps, routing error
 * codes, stops along a route, conditions, emergency, dialling and network state. Each test starts
 * a NavService that expects the token t0k, plus a fresh Dart bridge, and configure points the
 * engine at the service with that token. Failures come back either as FlutterError replies, whose
 * code error() extracts, or as onEngineError events.
 */
package my.jalvotix.drive_earn.engine

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.NavService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val service = NavService(token = "t0k").start()
    private val dart = Dart()
    private val car = RoutePrefs("car", "balanced", "car", false, false, false, false)

    @After fun close() = dart.close(service)

    private fun configure() = dart.call("configureService", service.url, "t0k")

    /**
     * toLat lets a test ask for an impossible destination, and via passes extra stop coordinates.
     */
    private fun route(toLat: Double = 3.12, via: List<Double> = emptyList()) =
        dart.call("routeTo", 3.10, 101.60, toLat, 101.62, car, 1, via) as String

    /**
     * Returns the code of the FlutterError thrown by block. If block succeeds, the test fails.
     */
    private fun error(block: () -> Unit): String {
        try { block() } catch (e: FlutterError) { return e.code }
        fail("no error reply"); return ""
    }

    @Test fun languageAndTexts() {
        // With no explicit choice, the first device locale ms-MY gives ms. An explicit en wins
        // over the device list.
        assertEquals("ms", dart.call("setLanguage", null, listOf("ms-MY", "en-GB")))
        assertEquals("en", dart.call("setLanguage", "en", listOf("ms-MY")))
        val texts = dart.call("texts", listOf("arrived")) as Map<*, *>
        assertTrue((texts["arrived"] as String).isNotEmpty())
    }

    @Test fun serviceSetupLoadsSettingsPlacesAndEmergency() {
        service.onPhoneMode = "first"
        service.minTier = "low"
        service.emergency = Json.parseToJsonElement("""{"radiusKm": 12.5}""").jsonObject
        service.placePacks["places-kl.json"] = """{"version":1,"bbox":[3.0,101.5,3.3,101.8],"categories":["Fuel","RestStop"],
            "places":[[3.101,101.601,0,1,"Petronas Jalan Duta","","","Jalan Duta","petronas"]]}"""
        configure()
        // The place pack is saved under filesDir/places in the background. The test waits for a
        // .json file there, then polls nearbyPlaces until the pack is loaded.
        dart.until { File(dart.activity.filesDir, "places").list().orEmpty().any { it.endsWith(".json") } }
        dart.until { (dart.call("nearbyPlaces", "Fuel", 3.10, 101.60, 5, 10.0) as List<*>).isNotEmpty() }
        assertEquals("Petronas Jalan Duta", (dart.call("searchPlaces", "petronas", 3.10, 101.60, 5) as List<*>).map { (it as LocalPlace).name }.single())
        assertEquals(12.5, dart.call("emergencyRadiusKm") as Double, 0.0)
        val prefs = dart.activity.getSharedPreferences("navservice", Context.MODE_PRIVATE)
        // The service config's onPhoneMode reaches shared preferences asynchronously, so the test
        // polls for it.
        dart.until { prefs.getString("onPhoneRouting.mode", null) == "first" }
        assertTrue(service.asked.contains("/navigate/config.json"))
    }

    @Test fun routePreviewAndSteps() {
        configure()
        val route = route()
        // The route JSON records its source, here the service rather than the phone.
        assertEquals("service", Json.parseToJsonElement(route).jsonObject["source"]!!.jsonPrimitive.content)
        val preview = dart.call("preview", route) as GuidanceUpdate
        assertEquals(3.10, preview.lat, 1e-4)
        assertTrue(preview.remainingMeters > 2000)
        val steps = dart.call("steps", route) as List<*>
        assertEquals(2, steps.size)
        assertEquals("", (steps[0] as StepItem).distanceText)
        // A malformed route passed to steps fails as an error reply with the code route.failed.
        assertEquals("route.failed", error { dart.call("steps", "{not a route") })
    }

    @Test fun routingErrors() {
        // Nothing configured yet in a fresh engine's session is not guaranteed (one engine per
        // process), so point it at a service that is gone.
        val gone = NavService().start().let { val url = it.url; it.stop(); url }
        dart.call("configureService", gone, "")
        assertEquals("route.unavailable", error { route() })
        configure()
        // Latitude 95 lies outside -90 to 90. This gives route.failed, whereas an unreachable
        // service gives route.unavailable.
        assertEquals("route.failed", error { route(toLat = 95.0) })
        dart.call("configureService", service.url, "wrong")
        // A wrong token gives route.unavailable, the same code as an unreachable service.
        assertEquals("route.unavailable", error { route() })
    }

    @Test fun stopsAlongTheRoute() {
        configure()
        val route = route()
        val points = dart.call("stopSearchPoints", route, 500.0) as List<*>
        // The points come as flat lat, lon pairs, so the count is even.
        assertTrue(points.isNotEmpty() && points.size % 2 == 0)
        // The place is about 0.011° north-east of the start (roughly 1.2 km), so it ranks as on
        // the route and more than 1000 m ahead.
        val offers = dart.call("rankStops", route, 0.0, listOf(LocalPlace("Stop", null, 3.111, 101.611, null)), 60.0) as List<*>
        val offer = offers.single() as StopOffer
        assertTrue(offer.onRoute)
        assertTrue(offer.aheadM > 1000)
        // withStop returns the via list with the stop's lat, lon appended.
        assertEquals(listOf(3.111, 101.611), dart.call("withStop", route, emptyList<Double>(), 3.111, 101.611))
        // An empty route object gives no search points instead of an error.
        assertEquals(emptyList<Double>(), dart.call("stopSearchPoints", "{}", 0.0))
    }

    @Test fun placesConditionsEmergencyAndProblems() {
        // Conditions JSON without warnings gives null. One warning gives a card with one entry.
        assertNull(dart.call("conditions", "{}"))
        val card = dart.call("conditions", """{"warnings":[{"titleEn":"Flood","textEn":"Roads shut","to":"18:00"}]}""") as Conditions
        assertEquals(1, card.warnings.size)
        assertTrue((dart.call("emergencyCalls", null, null) as List<*>).isNotEmpty())
        dart.call("dial", "999")
        val dial = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:999", dial.dataString)
        assertTrue(File(dart.call("offlineMapDir") as String).isDirectory)
        // onProblem sends the code back as an onEngineError event.
        dart.call("onProblem", "app.pack.space")
        dart.until { dart.named("onEngineError").isNotEmpty() }
        assertEquals(listOf("app.pack.space"), dart.named("onEngineError").single().second)
    }

    @Test fun network() {
        val cm = dart.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // The active network starts with no capabilities, so isOnline is false. It becomes true
        // once INTERNET and VALIDATED are added.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertFalse(dart.call("isOnline") as Boolean)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertTrue(dart.call("isOnline") as Boolean)
        // A validated network still counts as metered until NOT_METERED is added.
        assertFalse(dart.call("onUnmeteredNetwork") as Boolean)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        assertTrue(dart.call("onUnmeteredNetwork") as Boolean)
        assertNotEquals(null, cm.activeNetwork)
    }
}
