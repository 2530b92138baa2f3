package my.jalvotix.drive_earn.engine

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.NavService

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    private val service = NavService().start()
    private val dart = Dart()

    @After fun close() = dart.close(service)

    private fun route(): String {
        dart.call("configureService", service.url, "")
        return dart.call("routeTo", 3.10, 101.60, 3.12, 101.62,
            RoutePrefs("car", "balanced", "car", false, false, false, false), 0, emptyList<Double>()) as String
    }

    @Test fun simulationGuidesToTheEndAndStops() {
        val route = route()
        dart.call("startSimulation", route, 3600.0)
        dart.until { dart.named("onGuidance").size >= 2 }
        val first = dart.named("onGuidance").first().second!![0] as GuidanceUpdate
        assertEquals("navigating", first.state)
        assertEquals(true, (dart.call("runningDrive") as RunningDrive).simulating)
        dart.call("stop")
        dart.until { dart.named("onDriveEnded").isNotEmpty() }
        assertEquals(null, dart.call("runningDrive"))
    }
}
