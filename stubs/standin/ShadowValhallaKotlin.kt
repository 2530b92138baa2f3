// Stand-in for the native valhalla-wrapper library behind ValhallaKotlin (a Robolectric shadow;
// robolectric.properties instruments com.jalvorix.valhalla, so System.loadLibrary is a no-op).
// An actor opens when its config names a non-empty tile pack; `route` answers with the straight
// line through the asked locations (no edges near an impossible location), `trace_attributes`
// with one edge along the asked shape, both in Valhalla's answer format, or Valhalla's error
// answer when a request can't be served.
package standin

import com.jalvorix.valhalla.ValhallaKotlin
import com.jalvorix.valhalla.http.ValhallaHttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ValhallaKotlin::class)
class ShadowValhallaKotlin {
    companion object {
        private val next = AtomicLong(1)
        /** Open actors: handle → config path. */
        val actors = ConcurrentHashMap<Long, String>()
    }

    @Implementation
    fun createActor(configPath: String, httpClient: ValhallaHttpClient): Long {
        val tiles = try {
            Json.parseToJsonElement(File(configPath).readText()).jsonObject["mjolnir"]!!
                .jsonObject["tile_extract"]!!.jsonPrimitive.content
        } catch (e: Exception) {
            return 0L
        }
        if (File(tiles).length() == 0L) return 0L
        return next.getAndIncrement().also { actors[it] = configPath }
    }

    @Implementation
    fun deleteActor(handle: Long) {
        actors.remove(handle)
    }

    @Implementation
    fun route(handle: Long, request: ByteArray): ByteArray? {
        if (!actors.containsKey(handle)) return null
        val req = Json.parseToJsonElement(request.decodeToString()).jsonObject
        val points = points(req["locations"]) ?: return error(120, "Insufficient number of locations provided")
        if (points.any { (lat, lon) -> lat !in -90.0..90.0 || lon !in -180.0..180.0 }) {
            return error(171, "No suitable edges near location")
        }
        val line = Line.through(points)
        val km = Line.length(line) / 1000.0
        val seconds = km / (if (req["costing"]?.jsonPrimitive?.content == "pedestrian") 5.0 else 50.0) * 3600.0
        val last = line.size - 1
        fun maneuver(type: Int, length: Double, time: Double, begin: Int) = buildJsonObject {
            put("type", type); put("length", length); put("time", time)
            put("begin_shape_index", begin); put("end_shape_index", last)
            put("street_names", JsonArray(emptyList()))
        }
        val summary = buildJsonObject { put("length", km); put("time", seconds) }
        return buildJsonObject {
            put("trip", buildJsonObject {
                put("legs", buildJsonArray {
                    add(buildJsonObject {
                        put("maneuvers", buildJsonArray { add(maneuver(1, km, seconds, 0)); add(maneuver(4, 0.0, 0.0, last)) })
                        put("summary", summary)
                        put("shape", Line.polyline6(line))
                    })
                })
                put("summary", summary)
                put("status", 0)
                put("units", "kilometers")
            })
        }.toString().toByteArray()
    }

    @Implementation
    fun traceAttributes(handle: Long, request: ByteArray): ByteArray? {
        if (!actors.containsKey(handle)) return null
        val req = Json.parseToJsonElement(request.decodeToString()).jsonObject
        val shape = points(req["shape"]) ?: return error(123, "Insufficient shape provided")
        return buildJsonObject {
            // No road data: one edge with no posted limit along the whole shape.
            put("edges", buildJsonArray {
                add(buildJsonObject {
                    put("length", Line.length(shape) / 1000.0)
                    put("begin_shape_index", 0); put("end_shape_index", shape.size - 1)
                })
            })
            put("shape", Line.polyline6(shape))
        }.toString().toByteArray()
    }

    /** The `{lat, lon}` objects of [e]; null with fewer than two. */
    private fun points(e: Any?): List<Pair<Double, Double>>? = try {
        (e as JsonArray).map { it.jsonObject.let { o -> o["lat"]!!.jsonPrimitive.double to o["lon"]!!.jsonPrimitive.double } }
            .takeIf { it.size >= 2 }
    } catch (x: Exception) {
        null
    }

    private fun error(code: Int, text: String) = buildJsonObject {
        put("error_code", code); put("error", text); put("status_code", 400); put("status", "Bad Request")
    }.toString().toByteArray()
}
