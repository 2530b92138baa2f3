@file:JvmName("RouteSourceKt")

package my.jalvotix.shared.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import my.jalvotix.shared.geo.LatLon

/** Builds the JSON request body for a route request. */
internal fun navServiceRouteBody(from: LatLon, to: LatLon, heading: Int?, profile: String, options: RouteOptions): JsonObject = buildJsonObject {
    putJsonObject("from") {
        put("lat", from.lat); put("lon", from.lon)
    }
    putJsonObject("to") {
        put("lat", to.lat); put("lon", to.lon)
    }
    // Unlike vehicleClass, profile is always sent, even at its "car" default.
    put("profile", profile)
    // `heading` is omitted whenever null.
    if (heading != null) put("heading", heading)
    // Boolean flags are written only when true, so false and unset produce the same body.
    if (options.avoidTolls) put("avoidTolls", true)
    if (options.avoidHighways) put("avoidHighways", true)
    if (options.trunkRoadsOnly) put("trunkRoadsOnly", true)
    if (options.backRoads) put("backRoads", true)
    // The two knobs below are only sent for known, non-default values.
    if (options.optimize != "balanced" && options.optimize in RouteOptions.GOALS)
        put("optimize", options.optimize)
    if (options.vehicleClass != "car" && options.vehicleClass in RouteOptions.VEHICLE_CLASSES)
        put("vehicleClass", options.vehicleClass)
    // Alternatives (at most 2) are only requested when there are no via-points.
    if (options.alternatives > 0 && options.via.isEmpty()) put("alternatives", options.alternatives.coerceAtMost(2))
    if (options.via.isNotEmpty()) {
        // Only the first three via-points are sent, in list order; any extras are dropped without
        // error.
        putJsonArray("via") { for (p in options.via.take(3)) { addJsonObject { put("lat", p.lat); put("lon", p.lon) } } }
    }
}
