/*
 * Exercises simulated and GPS drives, free driving, permission requests and voice through the same
 * Pigeon calls and events the Flutter screen uses. Each test gets its own started NavService and
 * Dart bridge, and close tears both down afterwards. A route is fetched with routeTo and then
 * handed back to the start calls as its JSON string. Progress is read from the onGuidance,
 * onDriveEnded, onPosition and onEngineError events. Those events are polled with until because
 * the engine answers on the main looper.
 */
package my.jalvotix.drive_earn.engine

import android.Manifest
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import standin.NavService

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    /**
     * Property initialisers run in order, so the service is already listening when Dart builds the
     * activity and route reads its url.
     */
    private val service = NavService().start()
    private val dart = Dart()

    @After fun close() = dart.close(service)

    /**
     * The empty token is passed as-is to configureService. The reply is the route's JSON string,
     * which the start calls take back unchanged.
     */
    private fun route(): String {
        dart.call("configureService", service.url, "")
        return dart.call("routeTo", 3.10, 101.60, 3.12, 101.62,
            RoutePrefs("car", "balanced", "car", false, false, false, false), 0, emptyList<Double>()) as String
    }

    /**
     * Each onGuidance event carries one GuidanceUpdate as its first argument. The list is rebuilt
     * on every call, so inside until it sees updates that arrived during the last round.
     */
    private fun guidance() = dart.named("onGuidance").map { it.second!![0] as GuidanceUpdate }

    @Test fun simulationGuidesToTheEndAndStops() {
        val route = route()
        dart.call("startSimulation", route, 3600.0)
        // Two updates show the simulation is ticking, not just reporting its first state.
        dart.until { guidance().size >= 2 }
        assertEquals("navigating", guidance().first().state)
        assertEquals(true, (dart.call("runningDrive") as RunningDrive).simulating)
        // A new start replaces the running drive without telling the screen it ended.
        dart.call("startSimulation", route, 3600.0)
        dart.until { guidance().size >= 4 }
        assertTrue(dart.named("onDriveEnded").isEmpty())
        dart.call("setSimulationSpeed", 100000.0)
        // The much higher speed lets the run reach arrived within until's 15 s wall-time limit.
        dart.until { guidance().last().state == "arrived" }
        dart.call("stop")
        dart.until { dart.named("onDriveEnded").isNotEmpty() }
        assertNull(dart.call("runningDrive"))
        // A route that is not JSON does not come back as an error reply. The call returns
        // normally, and the failure arrives as one onEngineError event with the code route.failed.
        dart.call("startSimulation", "{bad", 50.0)
        dart.until { dart.named("onEngineError").isNotEmpty() }
        assertEquals(listOf("route.failed"), dart.named("onEngineError").single().second)
    }

    @Test fun driveFollowsTheGpsWithFactsAndReroutes() {
        service.limitKph = 60
        service.cameras += 3.11 to 101.61
        val route = route()
        dart.call("startDrive", route)
        // Without location permission, startDrive reports app.gps.denied as an event instead of
        // failing the call.
        dart.until { dart.named("onEngineError").isNotEmpty() }
        assertEquals(listOf("app.gps.denied"), dart.named("onEngineError").single().second)
        dart.grantLocation()
        dart.call("startDrive", route)
        // The test checks the intent's target, then builds DriveService by hand to see that
        // starting it posts a foreground notification.
        assertEquals(DriveService::class.java.name, shadowOf(dart.activity.application).nextStartedService.component!!.className)
        val drive = Robolectric.buildService(DriveService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(drive).lastForegroundNotification != null)
        // The cameras fill in after startDrive returns, so the test polls until the flat lat, lon
        // list is non-empty.
        dart.until { (dart.call("camerasOnRoute") as List<*>).isNotEmpty() }
        assertEquals(listOf(3.11, 101.61), dart.call("camerasOnRoute"))
        // 25 m/s is 90 km/h, above the service's 60 km/h limit, so the second fix yields limitKph
        // 60 with overLimit true.
        dart.fix(3.100, 101.600, 25f)
        dart.fix(3.101, 101.601, 25f)
        dart.until { guidance().size >= 2 }
        assertEquals(60L, guidance().last().limitKph)
        assertEquals(true, guidance().last().overLimit)
        assertFalse((dart.call("runningDrive") as RunningDrive).simulating)
        // Off the route: the engine asks for a new route and the hub fetches it.
        var lon = 101.650
        // Each round moves 0.0002° east at latitude 3.08, south of the route's 3.10 to 3.12 span.
        // It sends one more fix until the engine emits onRouteChanged.
        dart.until {
            lon += 0.0002
            dart.fix(3.080, lon, 10f)
            dart.named("onRouteChanged").isNotEmpty()
        }
        // At least two route requests: the one behind routeTo and a later one fetched for the
        // reroute.
        assertTrue(service.asked.count { it == "/api/v1/route" } >= 2)
        val rerouted = dart.call("rerouteWithStops", listOf(3.09, 101.61)) as String
        assertTrue(rerouted.contains("geometry"))
        dart.call("stop")
        dart.until { dart.named("onDriveEnded").isNotEmpty() }
        // Stopping the drive makes DriveService stop itself.
        assertTrue(shadowOf(drive).isStoppedBySelf)
    }

    @Test fun freeDrivingAndPosition() {
        // Before permission is granted and any fix arrives, currentPosition gives null.
        assertNull(dart.call("currentPosition", 100))
        dart.grantLocation()
        dart.call("startFree")
        assertTrue(dart.call("freeRunning") as Boolean)
        dart.call("watchPosition", true)
        dart.fix(3.2, 101.7, 12f)
        dart.until { dart.named("onPosition").isNotEmpty() }
        // onPosition carries position, heading and speed. Heading stays null for this fix, and 12
        // m/s arrives as 43.2 km/h (12 × 3.6).
        val (position, heading, kmh) = dart.named("onPosition").last().second!!
        assertEquals(3.2, (position as Position).lat, 1e-9)
        assertNull(heading)
        assertEquals(43.2, kmh as Double, 1e-3)
        assertEquals(101.7, (dart.call("currentPosition", 100) as Position).lon, 1e-9)
        dart.call("stop")
        assertFalse(dart.call("freeRunning") as Boolean)
    }

    @Test fun permissionRequestsWaitForTheAnswer() {
        // callLater sends the request now, so the test can answer the permission dialog before
        // waiting on the reply.
        val granted = dart.callLater("requestLocationPermission")
        dart.until { shadowOf(dart.activity).lastRequestedPermission != null }
        assertEquals(4101, shadowOf(dart.activity).lastRequestedPermission.requestCode)
        dart.grantLocation()
        // An answer with another request code (4102) does not complete the pending call. Only the
        // answer for 4101, the code just requested, does.
        dart.activity.onRequestPermissionsResult(4102, arrayOf(), intArrayOf())
        dart.activity.onRequestPermissionsResult(4101, arrayOf(), intArrayOf())
        assertEquals(true, granted())
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, dart.call("requestNotificationPermission"))
    }

    @Test fun voice() {
        // Only English is made available, so asking for ms falls back to en.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        dart.call("setLanguage", "ms", emptyList<String>())
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The test completes initialisation itself by calling the listener with SUCCESS.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // No Malay voice on this phone: English stands in.
        assertEquals(VoiceState(true, "en", true, null), dart.call("voiceState"))
        assertEquals(listOf("en"), dart.call("voiceLanguages"))
        dart.call("testVoice")
        assertNotNull(shadowOf(tts).lastSpokenText)
        dart.call("setVoiceChoice", "en")
        dart.call("setVoiceOn", false)
        assertEquals(VoiceState(false, "en", false, "en"), dart.call("voiceState"))
        shadowOf(tts).clearLastSpokenText()
        // With voice off, say stays silent while urgent still speaks.
        Speaker.say("not spoken")
        assertNull(shadowOf(tts).lastSpokenText)
        Speaker.urgent("spoken")
        assertEquals("spoken", shadowOf(tts).lastSpokenText)
        dart.call("openVoiceSettings")
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(dart.activity).nextStartedActivity.action)
    }
}
