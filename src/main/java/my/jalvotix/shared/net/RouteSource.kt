package my.jalvotix.shared.net

import my.jalvotix.shared.geo.LatLon

/**
 * A source of routes. The returned value is the route as a raw string.
 */
interface RouteSource {
    /**
     * @param heading the driver's current course, or null when unknown.
     */
    suspend fun route(from: LatLon, to: LatLon, heading: Int? = null, profile: String = "car", options: RouteOptions = RouteOptions()): String
}
