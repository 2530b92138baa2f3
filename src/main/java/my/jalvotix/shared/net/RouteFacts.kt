package my.jalvotix.shared.net

import kotlin.math.round
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.decodePolyline
import my.jalvotix.shared.geo.haversine
import my.jalvotix.shared.guidance.LimitSegment
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Road facts along a planned route: the requests for them and the parsing of their small JSON
 * shapes. Parsing is tolerant: a malformed body yields an empty/null result and never throws.
 */

const val TRACE_MAX_POINTS = 2500

/**
 * Rounds to six decimals, about 0.1 m of latitude. For example, 52.1234567 becomes 52.123457.
 */
private fun round6(v: Double): Double = round(v * 1E06) / 1E06

/**
 * Map-match request for the route's own polyline, asking for each matched edge's posted limit and
 * shape indices.
 *
 * Over [TRACE_MAX_POINTS] vertices the shape is thinned to every n-th point. Vertices are folded
 * to 1e-6 so the JSON carries the polyline rather than float noise.
 */
fun traceLimitsRequest(points: List<LatLon>): String {
    // The stride is the size divided by TRACE_MAX_POINTS, rounded up. For example, 6000 points
    // gives a stride of 3, which keeps indices 0, 3, …, 5997 (2000 points). The last point is then
    // appended, so the sent shape can hold one point more than TRACE_MAX_POINTS.
    val shape = if (points.size > TRACE_MAX_POINTS) ((points.size + TRACE_MAX_POINTS - 1) / TRACE_MAX_POINTS).let { stride ->
        val thinned = points.filterIndexed { i, _ -> i % stride == 0 }
        if (thinned.last() != points.last()) thinned + points.last() else thinned // keep the end: it anchors the destination
    } else points
    val body = buildJsonObject {
        put("shape", JsonArray(shape.map { JsonObject(linkedMapOf<String, JsonElement>("lat" to JsonPrimitive(round6(it.lat)), "lon" to JsonPrimitive(round6(it.lon)))) }))
        put("costing", JsonPrimitive("auto"))
        put("shape_match", JsonPrimitive("map_snap"))
        put("units", JsonPrimitive("kilometers"))
        put("trace_options", JsonObject(linkedMapOf<String, JsonElement>("search_radius" to JsonPrimitive(50), "gps_accuracy" to JsonPrimitive(15), "interpolation_distance" to JsonPrimitive(10))))
        put("filters", JsonObject(linkedMapOf<String, JsonElement>(
            "action" to JsonPrimitive("include"),
            "attributes" to JsonArray(listOf("edge.speed_limit", "edge.begin_shape_index", "edge.end_shape_index", "edge.length", "shape").map { JsonPrimitive(it) }),
        )))
    }
    return body.toString()
}

private suspend fun ask(
    http: HttpClient,
    url: String,
    token: String,
    points: List<LatLon>,
): String? {
    // Any exception but a cancellation becomes null, so callers can tell a failed call from an empty
    // answer.
    return try {
        val body = JsonObject(linkedMapOf<String, JsonElement>(
            "points" to JsonArray(points.map { p -> JsonArray(listOf(JsonPrimitive(p.lat), JsonPrimitive(p.lon))) }),
        ))
        val resp = http.post(url) {
            contentType(ContentType.Application.Json)
            // With an empty token, no Authorization header is sent.
            if (token.isNotEmpty()) header(HttpHeaders.Authorization, "Bearer $token")
            setBody(body.toString())
        }
        // A 204 becomes an empty string. The parsers read that as "no items", and fetchJunctions
        // turns it into null. Any other status is a failure.
        when (resp.status.value) {
            200 -> resp.bodyAsText(Charsets.UTF_8)
            204 -> "" // no content: a valid, empty answer
            else -> null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

/**
 * Speed cameras near the route; null when the call failed (caller keeps its prior set), empty when
 * there are no cameras near the route.
 */
suspend fun fetchCameras(
    baseUrl: String,
    token: String,
    points: List<LatLon>,
    http: HttpClient = HttpClient(),
): List<LatLon>? {
    // Trimming the trailing slash avoids a double slash when baseUrl ends with one.
    val url = "${baseUrl.trimEnd('/')}/api/v1/route/cameras"
    return ask(http, url, token, points)?.let(::parseCameras)
}

/**
 * Junction geometry along the route as the server's raw JSON, or null when the call failed or the
 * answer was blank.
 */
suspend fun fetchJunctions(
    baseUrl: String,
    token: String,
    points: List<LatLon>,
    http: HttpClient = HttpClient(),
): String? {
    val url = "${baseUrl.trimEnd('/')}/api/v1/route/junctions"
    return ask(http, url, token, points)?.takeIf { it.isNotBlank() }
}

/**
 * Posted speed limits along the route as [LimitSegment]s. Null when the call failed (keep
 * current), empty when the answer carries no limits.
 */
suspend fun fetchSpeedLimits(
    baseUrl: String,
    token: String,
    points: List<LatLon>,
    http: HttpClient = HttpClient(),
): List<LimitSegment>? {
    val url = "${baseUrl.trimEnd('/')}/api/v1/route/limits"
    return ask(http, url, token, points)?.let(::parseSpeedLimits)
}

internal fun parseCameras(text: String): List<LatLon> {
    if (text.isBlank()) return emptyList()
    return try {
        ((Json.parseToJsonElement(text).jsonObject["cameras"] as? JsonArray) ?: emptyList<JsonElement>())
            .mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // An entry without a numeric lat or lon is dropped alone. The rest of the list
                // still parses.
                val lat = (o["lat"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                val lon = (o["lon"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                LatLon(lat, lon)
            }
    } catch (e: Exception) {
        emptyList()
    }
}

internal fun parseSpeedLimits(text: String): List<LimitSegment> {
    if (text.isBlank()) return emptyList()
    return try {
        ((Json.parseToJsonElement(text).jsonObject["segments"] as? JsonArray) ?: emptyList<JsonElement>())
            .mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val from = (o["from"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                val to = (o["to"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                val kph = (o["kph"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                LimitSegment(from, to, kph)
            }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Matched-route limit edges -> coalesced [LimitSegment]s on the planned line's own distance axis.
 * Fracs round to 1e-4, which keeps the cached JSON free of 17-digit float noise. Adjacent
 * same-limit segments joined across a gap under 0.002 of the line merge, so legs the matcher split
 * per edge read as a single zone.
 */
internal fun parseTraceLimits(text: String): List<LimitSegment> {
    try {
        val root = Json.parseToJsonElement(text).jsonObject
        val edges = root["edges"] as? JsonArray
        val rawShape = root["shape"] as? JsonPrimitive
        val shapePoly = rawShape
            ?.takeIf { it !is JsonNull }
            ?.content
        if (edges != null && shapePoly != null && shapePoly.isNotEmpty()) {
            val shape = decodePolyline(shapePoly)
            // Cumulative distance along the matched shape, so each edge's shape indices map onto the
            // line's own distance axis.
            val cum = DoubleArray(shape.size)
            for (i in 1 until shape.size) cum[i] = cum[i - 1] + haversine(shape[i - 1], shape[i])
            val total = cum.lastOrNull() ?: 0.0
            // The line needs at least two points and a positive length, because each frac divides
            // by total. The negated test also rejects a NaN total.
            if (shape.size >= 2 && !(total <= 0.0)) {
                val out = ArrayList<LimitSegment>()
                for (el in edges) {
                    val e = el as? JsonObject ?: continue
                    // A missing or unrealistic limit is dropped, not invented.
                    val kph = (e["speed_limit"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: continue
                    // Limits outside 5–200 km/h are treated as bad data.
                    if (kph < 5.0 || kph > 200.0) continue
                    val begin = (e["begin_shape_index"] as? JsonPrimitive)?.intOrNull ?: -1
                    val end = (e["end_shape_index"] as? JsonPrimitive)?.intOrNull ?: -1
                    // Out-of-range, reversed or zero-length edges are skipped. Checking end against
                    // shape.size keeps the cum lookups in bounds.
                    if (begin < 0 || end <= begin || end >= shape.size) continue
                    // kotlin.math.round sends ties to the even integer, so 50.5 becomes 50.
                    val limit = round(kph).toInt()
                    // A frac is the edge's start distance as a share of the whole line, cut to
                    // four decimals. For example, 1000 m into a 3000 m line gives 0.3333.
                    val from = round(cum[begin] / total * 10_000.0) / 10_000.0
                    val to = round(cum[end] / total * 10_000.0) / 10_000.0
                    val last = out.lastOrNull()
                    // Only the previous segment is compared, so merging relies on edges arriving
                    // in shape order. An overlap gives a negative gap, which also merges. For
                    // example, last.to 0.4100 and from 0.4115 merge into one zone.
                    if (last != null && last.kph == limit && from - last.to < 0.002) {
                        out[out.size - 1] = last.copy(to = to)
                    } else out.add(LimitSegment(from, to, limit))
                }
                return out
            }
        }
    } catch (e: Exception) {
    }
    // Any parse failure or unusable shape ends here with no segments.
    return emptyList()
}
