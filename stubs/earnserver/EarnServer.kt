// Stand-in for the earning server (not available here): the endpoints under /api/m/v1/earn that
// EarnHttp calls, on loopback, keeping what it receives so a run can show it arrived whole.
package earnserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

class EarnServer(
    /** The capture config that GET /config answers with. */
    @Volatile var config: String = "{}",
    /** Part size the parts protocol hands out. */
    private val partBytes: Int = 1_000_000,
    /** Bug reports a device may file before 429 too_many_reports. */
    private val reportsPerDevice: Int = 5,
    /** Whether snapshots and plain clips go to a separate store address ("direct") or through the server. */
    @Volatile var direct: Boolean = false,
    /** Whether the clip parts route exists; without it clip starts answer a bare 404. */
    @Volatile var partsRoute: Boolean = true,
) {
    /** Bearer tokens accepted; empty accepts any. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** What arrived, keyed as noted. */
    val sessions = ConcurrentHashMap<String, JSONObject>() // sessionId -> start body
    val ends = ConcurrentHashMap<String, JSONObject>() // sessionId -> end body
    val gps = ConcurrentHashMap<String, String>() // "sid/seq" -> batch text (unzipped)
    val snapshots = ConcurrentHashMap<String, ByteArray>() // "sid/seq" -> JPEG
    val clips = ConcurrentHashMap<String, ByteArray>() // "sid/seq" -> whole clip
    val reports = ConcurrentHashMap<String, JSONObject>() // report id (body "id" or "reportId") -> body
    val attachments = ConcurrentHashMap<String, Pair<String, ByteArray>>() // "reportId/seq" -> type, bytes
    /** Every request as "METHOD path", in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private class Upload(val sessionId: String, val seq: Int, val bytes: Long, val sha: String, val parts: Int) {
        val received = ConcurrentHashMap<Int, ByteArray>()
    }

    private val uploads = ConcurrentHashMap<String, Upload>() // "sid/seq" -> parts upload
    private val addressed = ConcurrentHashMap<String, String>() // store key -> sha256 announced
    private val stored = ConcurrentHashMap<String, ByteArray>() // store key -> bytes put
    private val reportsBy = ConcurrentHashMap<String, Int>()
    private var driverSeq = 0
    private var server: HttpServer? = null

    /** Base URL to hand to setAccess. */
    val url: String
        get() = server!!.address.let { "http://${it.address.hostAddress}:${it.port}" }

    fun start(): EarnServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                answer(ex, 500, JSONObject().put("code", "server_error"))
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        requests += "$method $path"
        val p = path.trim('/').split('/')
        // The store address handed out in direct mode: no auth.
        if (p.firstOrNull() == "store" && method == "PUT") {
            val key = p.drop(1).joinToString("/")
            if (!addressed.containsKey(key)) return answer(ex, 404, null)
            if (body.isEmpty()) return answer(ex, 400, null)
            stored[key] = body
            return answer(ex, 200, null)
        }
        if (p.size < 4 || p.subList(0, 4) != listOf("api", "m", "v1", "earn")) return answer(ex, 404, null)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer.isNullOrBlank() || (tokens.isNotEmpty() && bearer !in tokens)) return fail(ex, 401, "unauthorized")
        val r = p.drop(4)
        when {
            method == "GET" && r == listOf("config") -> answer(ex, 200, null, config.toByteArray())
            method == "POST" && r == listOf("sessions") -> {
                val json = JSONObject(String(body))
                sessions[json.getString("sessionId")] = json
                answer(ex, 200, JSONObject().put("ok", true))
            }
            r.size >= 2 && r[0] == "sessions" && !sessions.containsKey(r[1]) && r[1] != DRIVER -> fail(ex, 404, "no_session")
            method == "POST" && r.size == 3 && r[2] == "end" -> {
                ends[r[1]] = JSONObject(String(body))
                answer(ex, 200, JSONObject().put("ok", true))
            }
            method == "PUT" && r.size == 4 && r[2] == "gps" -> {
                val raw = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(body.inputStream()).readBytes() else body
                JSONArray(String(raw)) // a batch must parse
                gps["${r[1]}/${r[3]}"] = String(raw)
                answer(ex, 200, null)
            }
            r.size >= 4 && (r[2] == "snapshots" || r[2] == "clips") -> media(ex, method, r, body)
            method == "POST" && r == listOf("clips", "driver", "start") -> {
                val seq = synchronized(this) { driverSeq++ }
                startParts(ex, DRIVER, seq, JSONObject(String(body)))
            }
            method == "POST" && r == listOf("bug-reports") -> {
                val device = ex.requestHeaders.getFirst("X-Device-Id").orEmpty()
                val n = reportsBy.merge(device, 1, Int::plus)!!
                if (n > reportsPerDevice) return fail(ex, 429, "too_many_reports")
                val json = JSONObject(String(body))
                reports[json.optString("id").ifEmpty { json.optString("reportId") }] = json
                answer(ex, 200, JSONObject().put("ok", true))
            }
            method == "PUT" && r.size == 4 && r[0] == "bug-reports" && r[2] == "attachments" -> {
                if (body.isEmpty()) return fail(ex, 400, "empty")
                attachments["${r[1]}/${r[3]}"] = ex.requestHeaders.getFirst("Content-Type").orEmpty() to body
                answer(ex, 200, null)
            }
            else -> answer(ex, 404, null)
        }
    }

    /** Snapshots and clips: address, store confirmation, plain upload, and the parts protocol. */
    private fun media(ex: HttpExchange, method: String, r: List<String>, body: ByteArray) {
        val (sid, kind, seq) = Triple(r[1], r[2], r[3])
        val key = "$sid/$seq"
        val held = if (kind == "snapshots") snapshots else clips
        val op = r.getOrNull(4)
        when {
            kind == "clips" && op == "start" -> {
                if (!partsRoute) return answer(ex, 404, null)
                startParts(ex, sid, seq.toInt(), JSONObject(String(body)))
            }
            kind == "clips" && method == "PUT" && op == "parts" -> {
                val up = uploads[key] ?: return fail(ex, 404, "no_upload")
                val index = r[5].toInt()
                if (index !in 0 until up.parts) return fail(ex, 400, "bad_part")
                if (sha(body) != ex.requestHeaders.getFirst("X-Part-Sha256")) return fail(ex, 400, "part_checksum")
                up.received[index] = body
                answer(ex, 200, null)
            }
            kind == "clips" && op == "complete" -> {
                val up = uploads[key] ?: return fail(ex, 404, "no_upload")
                if (up.received.size < up.parts) return fail(ex, 409, "clip_incomplete")
                val out = ByteArrayOutputStream()
                for (i in 0 until up.parts) out.write(up.received[i]!!)
                val whole = out.toByteArray()
                if (whole.size.toLong() != up.bytes || sha(whole) != up.sha) {
                    uploads.remove(key)
                    return fail(ex, 422, "checksum_mismatch")
                }
                clips[key] = whole
                answer(ex, 200, JSONObject().put("ok", true))
            }
            method == "POST" && op == "address" -> {
                val json = JSONObject(String(body))
                val sha = json.getString("sha256")
                if (held[key]?.let(::sha) == sha) return answer(ex, 200, JSONObject().put("mode", "done"))
                if (!direct) return answer(ex, 200, JSONObject().put("mode", "server"))
                val storeKey = "$kind/$key"
                addressed[storeKey] = sha
                val type = if (kind == "snapshots") "image/jpeg" else "video/mp4"
                answer(
                    ex, 200,
                    JSONObject().put("mode", "direct").put("url", "$url/store/$storeKey")
                        .put("headers", JSONObject().put("Content-Type", type)),
                )
            }
            method == "POST" && op == "stored" -> {
                val storeKey = "$kind/$key"
                val bytes = stored[storeKey]
                if (bytes == null || sha(bytes) != addressed[storeKey]) return fail(ex, 409, "not_uploaded")
                held[key] = bytes
                answer(ex, 200, null)
            }
            method == "PUT" && op == null -> {
                if (body.isEmpty()) return fail(ex, 400, "empty")
                val sha = ex.requestHeaders.getFirst("X-Sha256")
                if (sha != null && sha != sha(body)) return fail(ex, 422, "checksum_mismatch")
                held[key] = body
                answer(ex, 200, null)
            }
            else -> answer(ex, 404, null)
        }
    }

    private fun startParts(ex: HttpExchange, sid: String, seq: Int, json: JSONObject) {
        val key = "$sid/$seq"
        val bytes = json.getLong("bytes")
        val sha = json.getString("sha256")
        if (bytes <= 0) return fail(ex, 400, "empty")
        val done = clips[key]?.let { sha(it) == sha } == true
        val up = uploads[key]?.takeIf { it.sha == sha && it.bytes == bytes }
            ?: Upload(sid, seq, bytes, sha, ((bytes + partBytes - 1) / partBytes).toInt()).also { uploads[key] = it }
        answer(
            ex, 200,
            JSONObject().put("complete", done).put("sessionId", sid).put("sequence", seq)
                .put("partBytes", partBytes).put("parts", up.parts)
                .put("received", JSONArray(up.received.keys.sorted())),
        )
    }

    private fun fail(ex: HttpExchange, status: Int, code: String) = answer(ex, status, JSONObject().put("code", code))

    private fun answer(ex: HttpExchange, status: Int, json: JSONObject?, raw: ByteArray? = null) {
        val bytes = raw ?: json?.toString()?.toByteArray() ?: ByteArray(0)
        if (json != null || raw != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        /** The session name driver clips are filed under. */
        const val DRIVER = "driver"
    }
}
