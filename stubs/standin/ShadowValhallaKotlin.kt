// Stand-in for the native valhalla-wrapper library behind ValhallaKotlin (a Robolectric shadow;
// robolectric.properties instruments com.jalvorix.valhalla, so System.loadLibrary is a no-op).
// An actor opens when its config names a non-empty tile pack, and reads the roads and junctions
// its tiles hold (the rows NavService packs; a pack of other bytes holds none). `route` answers
// with the straight line through the asked locations (no edges near an impossible location),
// turning at its via points with the lanes of a junction there, each stretch timed by the speed
// the traffic tar holds for the road under it, else the road's limit, else 50 km/h, and with
// alternates round a point off either side when asked; `trace_attributes` with the edges of the
// roads along the asked shape and their limits (one edge without a limit where no road is); both
// in Valhalla's answer format, or Valhalla's error answer when a request can't be served.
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
import kotlinx.serialization.json.intOrNull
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
        /** Open actors: handle → what their pack holds. */
        val actors = ConcurrentHashMap<Long, Pack>()
    }

    /** An open pack: its roads and junctions, and the traffic tar ("" for none). */
    class Pack(val roads: List<Road>, val junctions: List<Junction>, val traffic: String) {
        /** The live speed (km/h) the traffic tar holds for each road that has one now. */
        fun live(): Map<Long, Double> {
            val bytes = File(traffic).takeIf { traffic.isNotEmpty() && it.isFile }?.readBytes() ?: return emptyMap()
            val tiles = Line.members(bytes).mapNotNull { (name, start, size) -> Line.tileOf(name)?.let { it to (start to size) } }.toMap()
            return roads.mapNotNull { road ->
                val (start, size) = tiles[(road.edge ushr 3) and 0x3FFFFF] ?: return@mapNotNull null
                val at = 32 + (road.edge ushr 25).toInt() * 8
                if (at + 8 > size) return@mapNotNull null
                // The low 7 bits hold the speed in 2 km/h steps; 0 is never written, 127 is unknown.
                val raw = bytes[start + at].toInt() and 0x7f
                if (raw == 0 || raw == 127) null else road.edge to raw * 2.0
            }.toMap()
        }
    }

    @Implementation
    fun createActor(configPath: String, httpClient: ValhallaHttpClient): Long {
        val (tiles, traffic) = try {
            Json.parseToJsonElement(File(configPath).readText()).jsonObject["mjolnir"]!!.jsonObject.let {
                it["tile_extract"]!!.jsonPrimitive.content to (it["traffic_extract"]?.jsonPrimitive?.content ?: "")
            }
        } catch (e: Exception) {
            return 0L
        }
        if (File(tiles).length() == 0L) return 0L
        val bytes = File(tiles).readBytes()
        val read = Line.members(bytes).mapNotNull { (name, start, size) ->
            Line.tileOf(name)?.let { Line.readTile(it, String(bytes, start, size)) }
        }
        return next.getAndIncrement().also { actors[it] = Pack(read.flatMap { it.first }, read.flatMap { it.second }, traffic) }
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
        val walking = req["costing"]?.jsonPrimitive?.content == "pedestrian"
        val pack = actors.getValue(handle)
        val live = pack.live()
        val alternates = Line.alternatives(points, req["alternates"]?.jsonPrimitive?.intOrNull ?: 0).map {
            buildJsonObject { put("trip", trip(pack, live, it, walking)) }
        }
        return buildJsonObject {
            put("trip", trip(pack, live, points, walking))
            if (alternates.isNotEmpty()) put("alternates", JsonArray(alternates))
        }.toString().toByteArray()
    }

    /** One trip through [points] (via points as `through` locations: one leg). */
    private fun trip(pack: Pack, live: Map<Long, Double>, points: List<Pair<Double, Double>>, walking: Boolean): JsonObject {
        val (line, turns) = Line.route(points, pack.roads, pack.junctions, live, walking)
        val summary = buildJsonObject { put("length", Line.length(line) / 1000.0); put("time", turns.sumOf { it.seconds }) }
        return buildJsonObject {
            put("legs", buildJsonArray {
                add(buildJsonObject {
                    put("maneuvers", buildJsonArray {
                        turns.forEach { t ->
                            add(buildJsonObject {
                                put("type", t.type); put("length", t.meters / 1000.0); put("time", t.seconds)
                                put("begin_shape_index", t.begin); put("end_shape_index", t.end)
                                put("street_names", t.streetsJson())
                                t.lanesJson()?.let { put("lanes", it) }
                            })
                        }
                    })
                    put("summary", summary)
                    put("shape", Line.polyline6(line))
                })
            })
            put("summary", summary)
            put("status", 0)
            put("units", "kilometers")
        }
    }

    @Implementation
    fun traceAttributes(handle: Long, request: ByteArray): ByteArray? {
        if (!actors.containsKey(handle)) return null
        val req = Json.parseToJsonElement(request.decodeToString()).jsonObject
        val shape = points(req["shape"]) ?: return error(123, "Insufficient shape provided")
        val pack = actors.getValue(handle)
        // One edge for each run of the shape over the same road (or over none), with its limit.
        val under = Line.roadsAlong(pack.roads, shape)
        val runs = (1 until under.size).filter { under[it] !== under[it - 1] }.let { listOf(0) + it + under.size }.zipWithNext()
        return buildJsonObject {
            put("edges", buildJsonArray {
                runs.forEach { (begin, end) ->
                    add(buildJsonObject {
                        put("length", Line.length(shape.subList(begin, end + 1)) / 1000.0)
                        put("begin_shape_index", begin); put("end_shape_index", end)
                        under[begin]?.let { put("speed_limit", it.kph) }
                    })
                }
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
