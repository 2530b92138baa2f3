package my.jalvotix.shared.net

import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.decodePolyline
import my.jalvotix.shared.geo.encodePolyline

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

/** Lenient parser for engine replies. */
private val lenient = Json { isLenient = true }

/**
 * Wire profile -> Valhalla costing: walking profiles ('walk'/'walking'/'pedestrian')
 * -> 'pedestrian', 'motorcycle'/'motorbike' -> 'motorcycle', 'caravan' -> 'truck',
 * anything else -> 'auto'.
 */
fun costingOf(profile: String): String = when (profile) {
    "walk", "walking", "pedestrian" -> "pedestrian"
    "motorcycle", "motorbike" -> "motorcycle"
    "caravan" -> "truck"
    else -> "auto"
}

/**
 * Build the Valhalla `route` request body: start, up to three via points and the
 * destination, costing for the profile, maneuver directions with turn lanes, and
 * costing options only when tolls or highways are to be avoided.
 */
fun valhallaRouteRequest(
    from: LatLon, to: LatLon,
    heading: Int? = null, profile: String = "car",
    options: RouteOptions = RouteOptions(),
): String = buildJsonObject {
    putJsonArray("locations") {
        add(buildJsonObject {
            put("lat", from.lat); put("lon", from.lon); put("type", "break")
            if (heading != null) {
                // Kotlin's % keeps the dividend's sign, so the extra +360 folds any heading into
                // 0..359: -90 becomes 270 and 450 becomes 90.
                put("heading", ((heading % 360) + 360) % 360); put("heading_tolerance", 45)
            }
        })
        // at most three via points
        for (v in options.via.take(3)) add(buildJsonObject {
            put("lat", v.lat); put("lon", v.lon); put("type", "through")
        })
        add(buildJsonObject { put("lat", to.lat); put("lon", to.lon); put("type", "break") })
    }
    put("costing", costingOf(profile))
    put("units", "kilometers")
    put("language", "en-US")
    put("directions_type", "maneuvers")
    put("turn_lanes", true)
    put("date_time", buildJsonObject { put("type", 0) })
    if (options.avoidTolls || options.avoidHighways) {
        // costing_options only when at least one avoidance option is set
        put("costing_options", buildJsonObject {
            // The options key matches the costing name, so avoidance follows the profile's
            // costing.
            put(costingOf(profile), buildJsonObject {
                if (options.avoidTolls) put("use_tolls", 0.0)
                if (options.avoidHighways) put("use_highways", 0.0)
            })
        })
    }
    // If via points are set, the alternatives request is ignored; otherwise it is capped at two.
    if (options.alternatives > 0 && options.via.isEmpty()) {
        // alternates only without via points, at most two
        put("alternates", minOf(options.alternatives, 2))
    }
}.toString()

private fun double(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.content?.toDoubleOrNull()
/**
 * Non-integer values, and integers outside the Int range, give null.
 */
private fun int(o: JsonObject, k: String): Int? = (o[k] as? JsonPrimitive)?.intOrNull

// Lane guidance: at most 12 lanes, each bit field within 0..4095 (else 0).
// Returned only when some lane has direction bits.
private fun phoneLanes(node: Any?): JsonArray? {
    val lanes = node as? JsonArray ?: return null
    // More than 12 lanes drops the whole lane array rather than truncating it.
    if (lanes.isEmpty() || lanes.size > 12) return null
    val carried = lanes.map { el ->
        val obj = el as? JsonObject
        // A missing, non-integer or out-of-range field becomes 0 instead of rejecting the lane.
        fun bits(k: String) = obj?.let { int(it, k) }?.takeIf { it in 0..4095 } ?: 0
        Triple(bits("directions"), bits("active"), bits("valid"))
    }
    // Direction bits decide presence; active and valid bits alone do not keep the lanes.
    if (carried.none { (dir, active, valid) -> dir != 0 }) return null
    return JsonArray(carried.map { (dir, active, valid) ->
        JsonObject(mapOf(
            "directions" to JsonPrimitive(dir),
            "active" to JsonPrimitive(active),
            "valid" to JsonPrimitive(valid)))
    })
}

// Exit sign: first exit number and name, plus up to three distinct branch and
// toward texts (trimmed, 1..60 chars). Null when the sign carries nothing.
private fun phoneSign(node: Any?): JsonObject? {
    val o = node as? JsonObject ?: return null
    fun texts(k: String): List<String> {
        val arr = (o[k] as? JsonArray) ?: return emptyList()
        return arr.mapNotNull { (it as? JsonObject)?.get("text")?.let { t -> (t as? JsonPrimitive)?.content?.trim() } }
            .filter { it.length in 1..60 }.distinct().take(3)
    }
    // Only the first of up to three distinct trimmed texts is kept for the number and the name.
    val number = texts("exit_number_elements").firstOrNull()
    val name = texts("exit_name_elements").firstOrNull()
    val branch = texts("exit_branch_elements")
    val toward = texts("exit_toward_elements")
    if (number == null && name == null && branch.isEmpty() && toward.isEmpty()) return null
    return JsonObject(buildMap<String, JsonElement> {
        put("number", if (number != null) JsonPrimitive(number) else JsonNull)
        put("branch", JsonArray(branch.map { JsonPrimitive(it) }))
        put("toward", JsonArray(toward.map { JsonPrimitive(it) }))
        put("name", if (name != null) JsonPrimitive(name) else JsonNull)
    })
}

// Rounds half to even.
private fun roundHalfEven(x: Double): Double {
    val f = floor(x); val diff = x - f
    return when {
        diff > 0.5 -> f + 1.0
        diff < 0.5 -> f
        // A tie goes to the even neighbour, so 2.5 gives 2 and 3.5 gives 4. For -2.5, floor is -3
        // and -3 % 2 is -1, so the result is -2.
        f % 2.0 == 0.0 -> f
        else -> f + 1.0
    }
}

private fun tripToRoute(trip: JsonObject?, source: String): JsonObject? {
    val legs = trip?.get("legs") as? JsonArray ?: return null
    if (legs.isEmpty()) return null
    val pts = mutableListOf<LatLon>()
    // A single leg's encoded shape is reused as the route geometry as-is.
    var reusedShape: String? = null
    val maneuvers = mutableListOf<JsonObject>()
    for (legEl in legs) {
        val leg = legEl as? JsonObject ?: continue
        // a leg without a readable shape fails the whole trip
        val legShape = (leg["shape"] as? JsonPrimitive)?.content ?: return null
        reusedShape = legShape
        val decoded = decodePolyline(legShape).toMutableList()
        // Maneuver indices are per leg. Each later leg's first point is the previous leg's last
        // point and is dropped, so its index 0 maps to pts.size - 1. After a 10-point first leg,
        // the second leg's index 0 becomes 9.
        val startOffset = if (pts.isEmpty()) 0 else pts.size - 1
        // Drop the point shared with the previous leg.
        if (pts.isNotEmpty() && decoded.isNotEmpty()) decoded.removeAt(0)
        // Joined legs are re-encoded below.
        if (pts.isNotEmpty()) reusedShape = null
        pts += decoded
        val maneuversArr = (leg["maneuvers"] as? JsonArray) ?: emptyList()
        for (mEl in maneuversArr) {
            val m = mEl as? JsonObject ?: continue
            maneuvers += buildJsonObject {
                put("type", int(m, "type") ?: 0)
                // Lengths are in kilometres because of the requested units: 0.0125 km is 12.5 m,
                // which rounds to 12.
                put("meters", roundHalfEven(((double(m, "length") ?: 0.0)) * 1000.0).toLong())
                put("seconds", roundHalfEven(double(m, "time") ?: 0.0).toLong())
                put("beginIndex", (int(m, "begin_shape_index") ?: 0) + startOffset)
                put("endIndex", (int(m, "end_shape_index") ?: 0) + startOffset)
                // empty street names are dropped
                put("streetNames", JsonArray(((m["street_names"] as? JsonArray) ?: emptyList()).mapNotNull {
                    (it as? JsonPrimitive)?.content?.takeIf { n -> n.isNotEmpty() }
                }.map { JsonPrimitive(it) }))
                put("roundaboutExit", int(m, "roundabout_exit_count")?.let { JsonPrimitive(it) } ?: JsonNull)
                // lanes and sign only when present
                phoneLanes(m["lanes"])?.let { put("lanes", it) }
                phoneSign(m["sign"])?.let { put("sign", it) }
                put("text", "")
            }
        }
    }
    // Fewer than two points cannot form a route, and this check also keeps min() and max() in
    // bounds from throwing on an empty list.
    if (pts.size < 2) return null
    val summary = trip["summary"] as? JsonObject
    val meters = roundHalfEven(((summary?.let { double(it, "length") }) ?: 0.0) * 1000.0)
    val seconds = roundHalfEven(((summary?.let { double(it, "time") }) ?: 0.0))
    val geometry = reusedShape ?: encodePolyline(pts)
    return buildJsonObject {
        put("meters", meters.toLong())
        put("seconds", seconds.toLong())
        put("geometry", JsonPrimitive(geometry))
        put("geometryPrecision", 6)
        put("pointCount", pts.size)
        put("maneuvers", JsonArray(maneuvers))
        put("bounds", buildJsonObject {
            val lats = pts.map { it.lat }; val lons = pts.map { it.lon }
            put("minLat", lats.min()); put("minLon", lons.min())
            put("maxLat", lats.max()); put("maxLon", lons.max())
        })
        // no live traffic; toll unknown
        put("liveTraffic", false)
        put("toll", JsonNull)
        put("source", source)
    }
}

/**
 * Parse a Valhalla route reply into route JSON: the main trip's route with its
 * parsed alternates under "alternatives". Returns null for an unparsable reply
 * or an unusable main trip.
 */
fun valhallaToRouteJson(raw: String, source: String = "phone"): String? {
    // A malformed reply or a non-object root both give null.
    val reply = try { lenient.parseToJsonElement(raw) as JsonObject } catch (e: Exception) { return null }
    val main = tripToRoute(reply["trip"] as? JsonObject, source) ?: return null
    // Alternates that fail to parse are dropped silently and do not fail the main route.
    val alts = (reply["alternates"] as? JsonArray).orEmpty()
        .mapNotNull { tripToRoute((it as? JsonObject)?.get("trip") as? JsonObject, source) }
    return JsonObject(main + ("alternatives" to JsonArray(alts))).toString()
}
