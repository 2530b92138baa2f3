// Stand-in for the navigation service the app talks to (config, routes and route facts, live
// traffic, place packs, routing packs). Listens on loopback, port 0; every answer is computed from
// the request and what the stand-in was given (by its fields, or by `load` from a data folder):
// a route is the straight line through the asked points, turning at its via points, timed by the
// roads under it; route facts are the limits, cameras and junctions on or near the asked points;
// the routing pack is built from the roads and junctions, and manifests from the files held.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NavService(
    /** Bearer token asked of the API calls; empty asks none. */
    var token: String = "",
) {
    var onPhoneMode = "off"
    var minTier = "mid"
    /** The `emergency` object of the config, or null. */
    var emergency: JsonObject? = null
    /** Posted limit along every asked route, or null to take the limits of [roads]. */
    var limitKph: Int? = null
    /** Road stretches: their limits, names and speeds for routes and facts. */
    val roads = mutableListOf<Road>()
    /** Junctions, reported when within 30 m of the asked stretch; their lanes go into route turns. */
    val junctions = mutableListOf<Junction>()
    /** Speed cameras, reported when within 100 m of an asked point. */
    val cameras = mutableListOf<Pair<Double, Double>>()
    /** Live traffic rows: edge id, km/h, congestion. */
    val traffic = mutableListOf<Triple<Long, Double, Int>>()
    /** Place packs by file name (`places-<area>.json`). */
    val placePacks = linkedMapOf<String, String>()
    /** Routing pack files by name (`valhalla_tiles.tar`, `traffic.tar`), unpacked. */
    val routingFiles = linkedMapOf<String, ByteArray>()
    var packVersion = "1"
    /** Paths asked, in order. */
    val asked = mutableListOf<String>()

    private var server: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    /**
     * Take the data of folder [dir]: `roads.csv` (lat,lon,lat,lon,kph,name), `junctions.csv`
     * (lat,lon,left,right,ahead,signal,lanes), `cameras.csv` (lat,lon), the place packs
     * `places-*.json` as they are, and `traffic.csv` (road row from 1, km/h, congestion). The
     * routing pack is built from the roads and junctions: `valhalla_tiles.tar` with their rows by
     * tile, `traffic.tar` with an empty speed record per road; its version is the tiles' digest.
     */
    fun load(dir: File): NavService {
        fun rows(name: String) = File(dir, name).takeIf { it.isFile }?.let { Line.rows(it.readText()) } ?: emptyList()
        val count = HashMap<Long, Int>()
        val loaded = rows("roads.csv").map { f ->
            val a = f[0].toDouble() to f[1].toDouble()
            val record = count.merge(Line.tile(a), 1, Int::plus)!! - 1
            Road(a, f[2].toDouble() to f[3].toDouble(), f[4].toInt(), f.getOrElse(5) { "" }, Line.edge(Line.tile(a), record))
        }
        val nodes = rows("junctions.csv").map { f ->
            Junction(f[0].toDouble() to f[1].toDouble(), f[2].toInt(), f[3].toInt(), f[4].toInt(), f[5].toBoolean(), f.getOrElse(6) { "" })
        }
        roads += loaded
        junctions += nodes
        cameras += rows("cameras.csv").map { it[0].toDouble() to it[1].toDouble() }
        traffic += rows("traffic.csv").map { f -> Triple(loaded[f[0].toInt() - 1].edge, f[1].toDouble(), f[2].toInt()) }
        dir.listFiles { f -> f.name.matches(Regex("places(-[a-z0-9-]+)?\\.json")) }.orEmpty().sortedBy { it.name }
            .forEach { placePacks[it.name] = it.readText() }
        if (loaded.isNotEmpty()) {
            val tiles = (loaded.map { Line.tile(it.a) } + nodes.map { Line.tile(it.at) }).distinct().sorted()
            val tilesTar = Line.tar(tiles.map { t ->
                Line.tileName(t) to Line.tileText(loaded.filter { Line.tile(it.a) == t }, nodes.filter { Line.tile(it.at) == t }).toByteArray()
            })
            routingFiles["valhalla_tiles.tar"] = tilesTar
            // A traffic tile: a 32-byte header with the edge count at 16 (little-endian), then 8 bytes an edge.
            routingFiles["traffic.tar"] = Line.tar(tiles.map { t ->
                val n = count.getOrDefault(t, 0)
                Line.tileName(t) to ByteArray(32 + 8 * n).also { b -> for (k in 0..3) b[16 + k] = (n shr (8 * k)).toByte() }
            })
            packVersion = sha256(tilesTar).take(12)
        }
        return this
    }

    fun start(): NavService {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> ex.use { answer(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        synchronized(asked) { asked += path }
        val body = ex.requestBody.readBytes().decodeToString()
        if (path.startsWith("/api/") && token.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return send(ex, 401, "")
        }
        when {
            path == "/navigate/config.json" -> send(ex, 200, config().toString())
            path == "/api/v1/route" && ex.requestMethod == "POST" -> route(ex, body)
            path == "/api/v1/route/limits" -> facts(ex, body) { pts ->
                buildJsonObject {
                    put("segments", buildJsonArray {
                        val stretches = limitKph?.let { listOf(Triple(0.0, 1.0, it)) } ?: Line.limits(roads, pts)
                        if (pts.size >= 2) stretches.forEach { (from, to, kph) -> add(buildJsonObject { put("from", from); put("to", to); put("kph", kph) }) }
                    })
                }
            }
            path == "/api/v1/route/cameras" -> facts(ex, body) { pts ->
                buildJsonObject {
                    put("cameras", buildJsonArray {
                        cameras.filter { c -> pts.any { Line.metres(it, c) < 100.0 } }
                            .forEach { (lat, lon) -> add(buildJsonObject { put("lat", lat); put("lon", lon) }) }
                    })
                }
            }
            path == "/api/v1/route/junctions" -> facts(ex, body) { pts ->
                buildJsonObject {
                    put("junctions", buildJsonArray {
                        junctions.filter { j -> pts.zipWithNext().any { (a, b) -> Line.off(j.at, a, b) < 30.0 } }.forEach { j ->
                            add(buildJsonObject {
                                put("lat", j.at.first); put("lon", j.at.second)
                                put("left", j.left); put("right", j.right); put("ahead", j.ahead); put("signal", j.signal)
                            })
                        }
                    })
                }
            }
            path == "/api/v1/traffic/feed" -> send(ex, 200, buildJsonObject {
                put("graph", packVersion)
                put("at", System.currentTimeMillis() / 1000)
                put("keepMinutes", 15)
                put("edges", JsonArray(traffic.map { (e, k, c) -> JsonArray(listOf(JsonPrimitive(e), JsonPrimitive(k), JsonPrimitive(c))) }))
            }.toString())
            path == "/places/manifest.json" -> send(ex, 200, placesManifest().toString())
            path.startsWith("/places/") && path.removePrefix("/places/") in placePacks ->
                send(ex, 200, placePacks.getValue(path.removePrefix("/places/")))
            path == "/routing/manifest.json" -> send(ex, 200, routingManifest().toString())
            path.startsWith("/routing/") && path.endsWith(".gz") && path.removePrefix("/routing/").removeSuffix(".gz") in routingFiles ->
                send(ex, 200, gzip(routingFiles.getValue(path.removePrefix("/routing/").removeSuffix(".gz"))))
            else -> send(ex, 404, "{}")
        }
    }

    private fun config() = buildJsonObject {
        put("onPhoneRouting", buildJsonObject {
            put("mode", onPhoneMode)
            put("minTier", minTier)
            put("pack", if (routingFiles.isEmpty()) JsonNull else JsonPrimitive("/routing/manifest.json"))
        })
        put("places", if (placePacks.isEmpty()) JsonNull else JsonPrimitive("/places/manifest.json"))
        put("emergency", emergency ?: JsonNull)
    }

    private fun point(e: JsonElement?): Pair<Double, Double> =
        e!!.jsonObject.let { it["lat"]!!.jsonPrimitive.double to it["lon"]!!.jsonPrimitive.double }

    private fun route(ex: HttpExchange, body: String) {
        val req = try { Json.parseToJsonElement(body).jsonObject } catch (e: Exception) { return send(ex, 400, "{}") }
        val stops = try {
            listOf(point(req["from"])) + (req["via"]?.jsonArray?.map(::point) ?: emptyList()) + listOf(point(req["to"]))
        } catch (e: Exception) {
            return send(ex, 400, "{}")
        }
        if (stops.any { (lat, lon) -> lat !in -90.0..90.0 || lon !in -180.0..180.0 }) return send(ex, 400, "{}")
        val walking = req["profile"]?.jsonPrimitive?.content in setOf("walk", "walking", "pedestrian")
        // Alternatives (asked only without via points) go round a point off either side of the way.
        val alternatives = Line.alternatives(stops, req["alternatives"]?.jsonPrimitive?.intOrNull ?: 0).map { routeJson(it, walking) }
        send(ex, 200, JsonObject(routeJson(stops, walking) + ("alternatives" to JsonArray(alternatives))).toString())
    }

    /**
     * A route reply for the line through [stops]: a start, a turn at each bend, the arrival; each
     * segment driven at the live traffic speed of the road under it, else its limit, else 50 km/h
     * (5 km/h walking).
     */
    private fun routeJson(stops: List<Pair<Double, Double>>, walking: Boolean): JsonObject {
        val (line, turns) = Line.route(stops, roads, junctions, traffic.associate { (edge, kph, _) -> edge to kph }, walking)
        return buildJsonObject {
            put("meters", Line.length(line))
            put("seconds", turns.sumOf { it.seconds })
            put("geometry", Line.polyline6(line))
            put("geometryPrecision", 6)
            put("pointCount", line.size)
            put("maneuvers", buildJsonArray {
                turns.forEach { t ->
                    add(buildJsonObject {
                        put("type", t.type); put("meters", t.meters); put("seconds", t.seconds)
                        put("beginIndex", t.begin); put("endIndex", t.end)
                        put("streetNames", t.streetsJson())
                        t.lanesJson()?.let { put("lanes", it) }
                    })
                }
            })
            put("source", "service")
        }
    }

    /** Route facts: the body carries `points` as [lat, lon] pairs. */
    private fun facts(ex: HttpExchange, body: String, make: (List<Pair<Double, Double>>) -> JsonObject) {
        val pts = try {
            Json.parseToJsonElement(body).jsonObject["points"]!!.jsonArray.map {
                it.jsonArray.let { p -> p[0].jsonPrimitive.double to p[1].jsonPrimitive.double }
            }
        } catch (e: Exception) {
            return send(ex, 400, "{}")
        }
        send(ex, 200, make(pts).toString())
    }

    private fun placesManifest() = buildJsonObject {
        put("version", 1)
        put("packs", buildJsonArray {
            placePacks.forEach { (file, text) ->
                add(buildJsonObject {
                    put("id", file.removeSuffix(".json"))
                    put("file", file)
                    put("bytes", text.toByteArray().size)
                    put("sha256", sha256(text.toByteArray()))
                    put("bbox", Json.parseToJsonElement(text).jsonObject["bbox"] ?: JsonNull)
                })
            }
        })
    }

    private fun routingManifest() = buildJsonObject {
        put("format", 1)
        put("version", packVersion)
        put("needsBytes", routingFiles.values.sumOf { it.size.toLong() })
        put("files", buildJsonArray {
            routingFiles.forEach { (name, bytes) ->
                val gz = gzip(bytes)
                add(buildJsonObject {
                    put("name", name)
                    put("url", "$name.gz")
                    put("bytes", gz.size)
                    put("sha256", sha256(gz))
                    put("unpackedBytes", bytes.size)
                })
            }
        })
    }

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun send(ex: HttpExchange, status: Int, body: String) = send(ex, status, body.toByteArray())

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}
