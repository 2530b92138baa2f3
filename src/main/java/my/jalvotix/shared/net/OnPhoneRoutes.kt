package my.jalvotix.shared.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import my.jalvotix.shared.geo.LatLon

/**
 * RouteSource over the on-device engine. Engine error codes in
 * NO_ROUTE_CODES map to "route.failed"; any other engine error maps to
 * "route.unavailable".
 */
class OnPhoneRoutes(private val router: PhoneRouter) : RouteSource {

    override suspend fun route(from: LatLon, to: LatLon, heading: Int?, profile: String, options: RouteOptions): String {
        // The on-device pack has no walking routes.
        if (costingOf(profile) == "pedestrian") {
            throw RouteUnavailable(
                "route.unavailable",
                "the phone's routing pack has no walking routes",
            )
        }
        // Only PhoneRouterError is mapped here; any other exception propagates unchanged.
        val response = try {
            // The engine runs on Dispatchers.Default, so its work stays off the caller's
            // dispatcher.
            withContext(Dispatchers.Default) {
                router.route(valhallaRouteRequest(from, to, heading, profile, options))
            }
        } catch (e: PhoneRouterError) {
            // These codes are routing answers, not transport trouble.
            throw RouteUnavailable(
                if (e.engineCode in NO_ROUTE_CODES) "route.failed" else "route.unavailable",
                e.message,
            )
        }
        // A null conversion means the engine answered without a usable route, which is reported as
        // "route.failed".
        return valhallaToRouteJson(response, source = "phone")
            ?: throw RouteUnavailable("route.failed", "the engine found no route")
    }

    private companion object {
        val NO_ROUTE_CODES = setOf(442, 170, 171)
    }
}
