// Stand-in for the navigation service the app talks to (config, routes and route facts, live
// traffic, place packs, routing packs). Listens on loopback, port 0; every answer is computed from
// the request and what the stand-in was given: a route is the straight line through the asked
// points, manifests are built from the files held.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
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
    /** Posted limit along every asked route, or null for none known. */
    var limitKph: Int? = null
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
            return send(ex, 401, "{}")
        }
        when {
            path == "/navigate/config.json" -> send(ex, 200, config().toString())
            path == "/api/v1/route" && ex.requestMethod == "POST" -> route(ex, body)
            path == "/api/v1/route/limits" -> facts(ex, body) { pts ->
                buildJsonObject {
                    put("segments", buildJsonArray {
                        limitKph?.takeIf { pts.size >= 2 }?.let { add(buildJsonObject { put("from", 0.0); put("to", 1.0); put("kph", it) }) }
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
            // A straight line has no side roads.
            path == "/api/v1/route/junctions" -> facts(ex, body) { buildJsonObject { put("junctions", JsonArray(emptyList())) } }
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
        send(ex, 200, routeJson(Line.through(stops), if (walking) 5.0 else 50.0).toString())
    }

    /** A route reply for [line] driven at [kmh]: one start and one arrival manoeuvre. */
    private fun routeJson(line: List<Pair<Double, Double>>, kmh: Double): JsonObject {
        val meters = Line.length(line)
        val seconds = meters / (kmh / 3.6)
        val last = line.size - 1
        return buildJsonObject {
            put("meters", meters)
            put("seconds", seconds)
            put("geometry", Line.polyline6(line))
            put("geometryPrecision", 6)
            put("pointCount", line.size)
            put("maneuvers", buildJsonArray {
                add(buildJsonObject {
                    put("type", 1); put("meters", meters); put("seconds", seconds)
                    put("beginIndex", 0); put("endIndex", last); put("streetNames", JsonArray(emptyList()))
                })
                add(buildJsonObject {
                    put("type", 4); put("meters", 0.0); put("seconds", 0.0)
                    put("beginIndex", last); put("endIndex", last); put("streetNames", JsonArray(emptyList()))
                })
            })
            put("source", "service")
            put("alternatives", JsonArray(emptyList()))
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
