package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.bearing
import my.jalvotix.shared.geo.pointAt
import kotlin.math.max

/**
 * Replays a [PreparedRoute] at a steady speed (through the shared [pointAt]), emitting
 * simulated on-route [Fix]es.
 */
class SimulatedDrive(
    private val route: PreparedRoute,
    speedKmh: Double,
) {
    /**
     * Stored in m/s after clamping to 5–800 km/h; e.g. 72 km/h gives 20 m/s.
     */
    var speedMps = clampKmh(speedKmh) / 3.6
        private set
    var along = 0.0
        private set

    private fun clampKmh(kmh: Double): Double = kmh.coerceIn(5.0, 800.0)

    val finished: Boolean get() = along >= route.line.total
    fun setSpeedKmh(kmh: Double) { speedMps = clampKmh(kmh) / 3.6 }

    fun step(seconds: Double): Fix {
        // Negative steps count as zero, and along stops at the route total.
        along = minOf(route.line.total, along + speedMps * max(0.0, seconds))
        val point = pointAt(route.line, along)
        // At the route end ahead equals point, which gives a null bearing.
        val ahead = pointAt(route.line, minOf(route.line.total, along + 15.0))
        return Fix(
            point.lat, point.lon,
            5.0,
            // Speed drops to zero once the route is finished.
            if (finished) 0.0 else speedMps,
            if (ahead == point) null else bearing(point, ahead),
        )
    }
}
