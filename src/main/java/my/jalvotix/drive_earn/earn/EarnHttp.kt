/*
 * Uploads queued items to the earn API over HttpURLConnection and turns each HTTP status or
 * exception into an UploadOutcome for the caller. send() stores the item's device id, attempt
 * count and last failure in shared fields, and call() attaches them as headers to authorised
 * requests, so they must be set before the item's first request. The three clip kinds use a parts
 * protocol that resumes from the parts the server already holds and asks an optional gate before
 * each part. A plain clip falls back to a whole-file upload when the parts route is missing.
 * Snapshots and whole clips first ask for an address, then either upload to a direct URL and
 * confirm, or upload through the server. Most API answers pass through outcome() and outcomeFor(),
 * which map statuses and JSON error codes to Done, Retry, RetryFor, NeedsSignIn or Rejected.
 */
package my.jalvotix.drive_earn.earn

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

import my.jalvotix.shared.earn.ClipPolicy
import my.jalvotix.shared.earn.ClipWait
import my.jalvotix.shared.earn.UploadItem
import my.jalvotix.shared.earn.UploadKinds
import my.jalvotix.shared.earn.UploadOutcome

import org.json.JSONObject

/**
 * Raw HTTP to the earn API over plain [HttpURLConnection]: one call,
 * one try, every failure a value the worker can act on.
 */
internal object EarnHttp {

    // Set per upload in send(); attached to every authorised request.
    @Volatile
    private var retries: Int = 0

    /**
     * Device id from the latest send(); call() adds it as X-Device-Id only when it is non-empty.
     */
    @Volatile
    private var device: String = ""

    /**
     * Last failure of the item being sent; call() passes it through cleanReason and sends it only
     * when retries is above zero.
     */
    @Volatile
    private var lastFailure: String = ""

    /**
     * Holds the status and the body text. For non-2xx answers the text comes from the error
     * stream, and it is empty when the body could not be read.
     */
    class Answer(val status: Int, val text: String)

    /**
     * GET /api/m/v1/earn/config. Returns the raw body on 2xx, null on
     * anything else.
     */
    fun fetchConfig(baseUrl: String, token: String): String? = try {
        /**
         * Any exception, including a connection failure, also yields null, so the caller cannot
         * tell a network failure from an HTTP error.
         */
        val answer = call("GET", "${baseUrl.trimEnd('/')}/api/m/v1/earn/config", token)
        if (answer.status in 200..299) answer.text else null
    } catch (_: Exception) {
        null
    }

    /** Between-parts hook for chunked uploads: may the radio be used? */
    interface ClipGate {
        /**
         * Called with the size of the next part before its bytes are read. Any result other than
         * ClipWait.None makes the upload return Paused.
         */
        fun waitFor(nextBytes: Long): ClipWait
        /**
         * Called with a part's byte count only after the server accepted that part.
         */
        fun sent(bytes: Long)
    }

    /**
     * Route one queued upload to the endpoint its kind names, map the
     * server's answer through [outcome], and report connection trouble
     * as RetryFor.
     */
    fun send(
        baseUrl: String,
        token: String,
        item: UploadItem,
        deviceId: String,
        gate: ClipGate? = null,
    ): UploadOutcome = try {
        // call() reads these three fields on every request below, so they are assigned before this
        // item's first request.
        device = deviceId
        retries = item.attempts
        lastFailure = item.lastFailure
        val base = "${baseUrl.trimEnd('/')}/api/m/v1/earn/sessions"
        when (item.kind) {
            UploadKinds.Start -> {
                // startedMs falls back to createdMs when it is missing or not a number. earning is
                // true unless meta holds exactly "false", so a missing key counts as earning.
                val body = JSONObject()
                    .put("sessionId", item.sessionId)
                    .put(
                        "startedUtc",
                        isoOf(
                            item.meta["startedMs"]?.toLongOrNull()
                                ?: item.createdMs,
                        ),
                    )
                    .put("earning", item.meta["earning"] != "false")
                    .put("deviceId", deviceId)
                // The device description is attached only when it parses as JSON.
                item.meta["device"]?.let { probe ->
                    runCatching { body.put("device", JSONObject(probe)) }
                }
                val answer = call("POST", base, token, body.toString().toByteArray())
                outcome(answer)
            }
            UploadKinds.End -> {
                // The queued body is posted unchanged; a null body becomes an empty JSON object.
                val body = (item.body ?: "{}").toByteArray()
                outcome(call("POST", "$base/${item.sessionId}/end", token, body))
            }
            // The base stops at /earn because the driver clip start route sits outside /sessions.
            UploadKinds.TripClip, UploadKinds.DriverClip, UploadKinds.Clip -> {
                sendClipInParts(
                    base = "${baseUrl.trimEnd('/')}/api/m/v1/earn",
                    token = token, item = item, gate = gate,
                )
            }
            UploadKinds.Snapshot -> sendSnapshot(base, token, item)
            UploadKinds.Gps -> {
                // readBytes throws FileNotFoundException when the file is gone, and the catch
                // below turns that into Rejected(file_missing).
                val file = File(item.file ?: "")
                val raw = file.readBytes()
                // The JSON is gzip-compressed in memory, and Content-Encoding declares this to the
                // server.
                val answer = call(
                    "PUT", "$base/${item.sessionId}/gps/${item.seq}",
                    token, gzip(raw), "application/json",
                    mapOf("Content-Encoding" to "gzip"),
                )
                outcome(answer)
            }
            UploadKinds.BugReport -> {
                val bugs = "${baseUrl.trimEnd('/')}/api/m/v1/earn/bug-reports"
                call("POST", bugs, token, (item.body ?: "{}").toByteArray())
                    .let(::outcome)
            }
            UploadKinds.BugAttachment -> {
                // PNG is recognised by its signature bytes; anything else goes as JPEG.
                val bytes = File(item.file ?: "").readBytes()
                // Only the first two bytes are compared, and only when the file has more than four
                // bytes. For example, a three-byte file is always sent as image/jpeg.
                val mime = when {
                    bytes.size > 4 && bytes[0] == 0x89.toByte() &&
                        bytes[1] == 'P'.code.toByte() -> "image/png"
                    else -> "image/jpeg"
                }
                val url = "${baseUrl.trimEnd('/')}/api/m/v1/earn/bug-reports"
                val answer = call(
                    "PUT", "$url/${item.sessionId}/attachments/${item.seq}",
                    token, bytes, mime,
                )
                outcome(answer)
            }
            else -> UploadOutcome.Rejected("unknown_kind")
        }
        // The file vanished: this item will never have bytes.
    } catch (_: FileNotFoundException) {
        // This catch comes before the general one, so a missing file is a final rejection rather
        // than a retry.
        UploadOutcome.Rejected("file_missing")
    } catch (e: Exception) {
        // Fixed codes only; the exception message never reaches the queue.
        UploadOutcome.RetryFor(failureOf(e))
    }

    /**
     * Two-step upload: ask the server for an address, then either PUT
     * the file straight there (mode "direct", confirmed with
     * POST .../stored) or PUT it through the server.
     */
    private fun sendClip(base: String, token: String, item: UploadItem): UploadOutcome {
        val file = File(item.file ?: "")
        if (!file.isFile) return UploadOutcome.Rejected("file_missing")
        val length = file.length()
        val startedUtc = isoOf(item.meta["startedMs"]?.toLongOrNull() ?: item.createdMs)
        val durationS = item.meta["durationS"]?.toIntOrNull() ?: 0
        // No checksum is computed on this path, so an item without sha256 is rejected.
        val sha = item.meta["sha256"] ?: return UploadOutcome.Rejected("no_checksum")
        val clipUrl = "$base/${item.sessionId}/clips/${item.seq}"
        val address = JSONObject()
            .put("startedUtc", startedUtc)
            .put("durationS", durationS)
            .put("bytes", length)
            .put("sha256", sha)
        // Width and height are sent only when they parse as integers; a non-numeric value is
        // dropped.
        item.meta["width"]?.let { it.toIntOrNull()?.let { value -> address.put("width", value) } }
        item.meta["height"]?.let { it.toIntOrNull()?.let { value -> address.put("height", value) } }

        val answer = call("POST", "$clipUrl/address", token, address.toString().toByteArray())
        // Only a 2xx body is parsed as JSON. A malformed body throws, and send() reports that as
        // RetryFor.
        if (answer.status !in 200..299) return outcome(answer)
        val info = JSONObject(answer.text)
        // mode "done" ends the upload as Done without sending the file.
        if (info.optString("mode") == "done") return UploadOutcome.Done

        if (info.optString("mode") == "direct") {
            val headers = buildMap {
                info.optJSONObject("headers")?.let { h ->
                    h.keys().forEach { key -> put(key, h.getString(key)) }
                }
            }
            // The null token keeps Authorization and the device and retry headers away from the
            // storage URL. Content-Type is taken from the returned headers and passed as
            // contentType, defaulting to video/mp4.
            val put = call(
                "PUT", info.getString("url"), null, file = file,
                contentType = headers["Content-Type"] ?: "video/mp4",
                extraHeaders = headers.filterKeys { !it.equals("Content-Type", true) },
            )
            // Object-store trouble is transient; a malformed or oversized
            // body is not.
            if (put.status !in 200..299) {
                // Only 400 and 413 are final. For example, a 403 from the store becomes
                // RetryFor("store_403").
                return if (put.status == 400 || put.status == 413) {
                    UploadOutcome.Rejected("http_${put.status}")
                } else UploadOutcome.RetryFor("store_${put.status}")
            }
            // This empty-body POST confirms the direct upload, and its answer decides the outcome.
            return outcome(
                call("POST", "$clipUrl/stored", token, ByteArray(0)),
            )
        }

        // Through-server path: the metadata travels in X- headers and call() streams the file.
        return outcome(
            call(
                "PUT", clipUrl, token, file = file,
                contentType = "video/mp4",
                extraHeaders = mapOf(
                    "X-Started-Utc" to startedUtc,
                    "X-Duration-S" to durationS.toString(),
                    "X-Sha256" to sha,
                ),
            ),
        )
    }

    /**
     * Parts protocol: start (resume-aware — an existing upload answers
     * with what it already holds), PUT each missing part with its own
     * sha, complete. `gate` is consulted before each part.
     */
    private fun sendClipInParts(
        base: String, token: String, item: UploadItem, gate: ClipGate?,
    ): UploadOutcome {
        val file = File(item.file ?: "")
        if (!file.isFile) return UploadOutcome.Rejected("file_missing")
        val length = file.length()
        val startedUtc = isoOf(item.meta["startedMs"]?.toLongOrNull() ?: item.createdMs)
        val durationS = item.meta["durationS"]?.toIntOrNull() ?: 0
        // Only TripClip is hashed here, and the whole file is read before any request is made.
        val sha = item.meta["sha256"]
            // Trip clips may arrive without a checksum: hash them here.
            ?: if (item.kind == UploadKinds.TripClip) sha256Of(file)
            else return UploadOutcome.Rejected("no_checksum")
        val isDriver = item.kind == UploadKinds.DriverClip
        val basePath = "$base/sessions"
        // Driver clips start at a route without session or seq, and the server's answer supplies
        // both.
        val start = if (isDriver) "$base/clips/driver/start"
                    else "$basePath/${item.sessionId}/clips/${item.seq}/start"
        val startBody = JSONObject()
            .put("startedUtc", startedUtc)
            .put("durationS", durationS)
            .put("bytes", length)
            .put("sha256", sha)
            .put("partBytes", 0) // the server answers with the real part size
        if (isDriver) startBody.put("kind", "driver")
        item.meta["width"]?.let { it.toIntOrNull()?.let { v -> startBody.put("width", v) } }
        item.meta["height"]?.let { it.toIntOrNull()?.let { v -> startBody.put("height", v) } }

        // The fallback happens only for kind Clip on a 404 with no JSON code. A 404 that carries a
        // code goes through outcome() and is Rejected with that code.
        val first = call("POST", start, token, startBody.toString().toByteArray())
        // A server without the parts route answers a bare 404: a plain
        // clip then goes up whole.
        if (item.kind == UploadKinds.Clip && first.status == 404 && codeOf(first) == null) {
            return sendClip(basePath, token, item)
        }
        if (first.status !in 200..299) return outcome(first)
        val session = JSONObject(first.text)
        // complete=true means nothing remains to send, so the result is Done and the file is never
        // opened.
        if (session.optBoolean("complete")) return UploadOutcome.Done

        // Part URLs use the server's session id and sequence, not the item's, which is how a
        // driver clip addresses its parts.
        val serverSessionId = session.getString("sessionId")
        val seq = session.getInt("sequence")
        val clipUrl = "$basePath/$serverSessionId/clips/$seq"
        val partBytes = session.getInt("partBytes")
        val parts = session.getInt("parts")
        // Indices the server already holds. The loop skips them, which is how a paused or failed
        // upload resumes.
        val received = java.util.TreeSet<Int>()
        session.optJSONArray("received")?.let { arr ->
            for (i in 0 until arr.length()) received.add(arr.getInt(i))
        }
        // A non-positive part size or count cannot describe this file, so it is final rather than
        // retried.
        if (partBytes <= 0 || parts <= 0) return UploadOutcome.Rejected("bad_parts")

        RandomAccessFile(file, "r").use { raf ->
            for (index in 0 until parts) {
                if (index in received) continue
                // Example: partBytes 1000, a 2500-byte file and parts 3 give offsets 0, 1000 and
                // 2000 with sizes 1000, 1000 and 500.
                val offset = index.toLong() * partBytes
                val size = minOf(partBytes.toLong(), file.length() - offset).toInt()
                // A part that starts at or past the end of the file means the server's part count
                // disagrees with the file.
                if (size <= 0) return UploadOutcome.Rejected("bad_parts")
                // The gate sees this part's exact size before its bytes are read. Without a gate,
                // every part goes straight through.
                val wait = gate?.waitFor(size.toLong()) ?: ClipWait.None
                // Any wait pauses this clip; it resumes from the parts the server holds.
                if (wait != ClipWait.None) return UploadOutcome.Paused(ClipPolicy.retryAfterMs(wait))
                val bytes = ByteArray(size)
                raf.seek(offset)
                raf.readFully(bytes)
                // Hex SHA-256 of exactly the bytes sent in this part, separate from the whole-file
                // hash given at start.
                val partSha = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(bytes).joinToString("") { "%02x".format(it) }
                val answer = call(
                    "PUT", "$clipUrl/parts/$index", token, bytes,
                    contentType = "application/octet-stream",
                    extraHeaders = mapOf("X-Part-Sha256" to partSha),
                )
                if (answer.status !in 200..299) return outcome(answer)
                // sent() runs only after a 2xx, so a failed part counts nothing against the gate.
                gate?.sent(size.toLong())
            }
        }
        // Reached once every missing part has been accepted; the complete answer decides the
        // outcome.
        return outcome(call("POST", "$clipUrl/complete", token, ByteArray(0)))
    }

    /**
     * Two-step snapshot: POST the metadata, receive where the bytes go,
     * upload, confirm storage on the direct path.
     */
    private fun sendSnapshot(base: String, token: String, item: UploadItem): UploadOutcome {
        // The whole snapshot is read into memory and hashed here, so no sha256 is needed in meta.
        val bytes = File(item.file ?: "").readBytes()
        val sha = java.security.MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val capturedUtc = isoOf(item.meta["capturedMs"]?.toLongOrNull() ?: item.createdMs)
        val snapUrl = "$base/${item.sessionId}/snapshots/${item.seq}"
        val address = JSONObject()
            .put("capturedUtc", capturedUtc)
            .put("bytes", bytes.size)
            .put("sha256", sha)
        item.meta["lat"]?.let { it.toDoubleOrNull()?.let { v -> address.put("lat", v) } }
        item.meta["lon"]?.let { it.toDoubleOrNull()?.let { v -> address.put("lon", v) } }
        // reason is passed through as a raw string, unlike the numeric fields, which must parse.
        item.meta["reason"]?.let { address.put("reason", it) }
        item.meta["width"]?.let { it.toIntOrNull()?.let { v -> address.put("width", v) } }
        item.meta["height"]?.let { it.toIntOrNull()?.let { v -> address.put("height", v) } }

        val answer = call("POST", "$snapUrl/address", token, address.toString().toByteArray())
        if (answer.status !in 200..299) return outcome(answer)
        val info = JSONObject(answer.text)
        if (info.optString("mode") == "done") return UploadOutcome.Done

        if (info.optString("mode") == "direct") {
            val headers = buildMap {
                info.optJSONObject("headers")?.let { h ->
                    h.keys().forEach { key -> put(key, h.getString(key)) }
                }
            }
            // Same store rules as clips, but the bytes are sent from memory with a default of
            // image/jpeg.
            val put = call(
                "PUT", info.getString("url"), null, bytes,
                contentType = headers["Content-Type"] ?: "image/jpeg",
                extraHeaders = headers.filterKeys { !it.equals("Content-Type", true) },
            )
            // Object-store trouble is transient; a malformed or oversized
            // body is not.
            if (put.status !in 200..299) {
                return if (put.status == 400 || put.status == 413) {
                    UploadOutcome.Rejected("http_${put.status}")
                } else UploadOutcome.RetryFor("store_${put.status}")
            }
            return outcome(
                call("POST", "$snapUrl/stored", token, ByteArray(0)),
            )
        }

        // Otherwise the bytes go through the server, metadata in headers.
        val headers = buildMap {
            // Only the capture time, lat, lon and reason travel as headers; width and height go
            // only in the address request.
            put("X-Captured-Utc", capturedUtc)
            item.meta["lat"]?.let { put("X-Lat", it) }
            item.meta["lon"]?.let { put("X-Lon", it) }
            item.meta["reason"]?.let { put("X-Reason", it) }
        }
        return outcome(call("PUT", snapUrl, token, bytes, "image/jpeg", headers))
    }

    /**
     * One request. The body is either [bytes] or streamed from [file];
     * a failed read of the response keeps the status with empty text.
     */
    private fun call(
        method: String,
        url: String,
        token: String?,
        bytes: ByteArray? = null,
        contentType: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        file: File? = null,
    ): Answer {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // 15 s to connect and 30 s per read. The file branch below raises the read timeout to
            // 120 s.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Identity and retry headers are sent only with a token, so direct storage PUTs, which
            // pass null, carry none.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
                device.takeIf { it.isNotEmpty() }?.let {
                    connection.setRequestProperty("X-Device-Id", it)
                }
                // How many tries this item has burned and why the last
                // one failed, reduced to a cleaned code.
                if (retries > 0) {
                    connection.setRequestProperty("X-Retries", retries.toString())
                    lastFailure.let(::cleanReason).takeIf { it.isNotEmpty() }?.let {
                        connection.setRequestProperty("X-Last-Failure", it)
                    }
                }
            }
            // These are set before Content-Type, so a Content-Type among them is overwritten when
            // a body is sent.
            extraHeaders.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (bytes != null) {
                connection.setRequestProperty("Content-Type", contentType ?: "application/json")
                connection.doOutput = true
                // Fixed-length mode sends Content-Length up front instead of buffering the whole
                // body in the connection.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            } else if (file != null) {
                connection.setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(file.length())
                // Whole clips can be large, so the wait for a response after streaming is longer.
                connection.readTimeout = 120_000
                file.inputStream().use { input ->
                    connection.outputStream.use { output -> input.copyTo(output, 64 * 1024) }
                }
            }
            // This sends the request if it has not been sent yet. A connection failure throws here
            // and propagates to send()'s catch.
            val status = connection.responseCode
            // errorStream can be null. A null stream or a failed read gives empty text, and codeOf
            // then returns null.
            val text = try {
                (if (status in 200..299) connection.inputStream
                else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (_: Exception) {
                ""
            }
            return Answer(status, text)
        } finally {
            // The connection is disconnected in finally, whether the request succeeded or threw.
            connection.disconnect()
        }
    }

    /** The server's error code from a JSON body, or null if there is none. */
    private fun codeOf(answer: Answer): String? = try {
        // A non-JSON body throws and gives null, and so does an empty code. For example,
        // {"code":"conflict"} gives "conflict".
        JSONObject(answer.text).optString("code").ifEmpty { null }
    } catch (_: Exception) {
        null
    }

    private fun gzip(raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer before the bytes are taken out.
        GZIPOutputStream(out).use { it.write(raw) }
        return out.toByteArray()
    }

    private fun iso(ms: Long): String {
        // A new formatter is built on each call. Example: 0 ms gives 1970-01-01T00:00:00.000Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(ms))
    }

    /**
     * Public entry to the same UTC format used for the request bodies.
     */
    fun isoOf(ms: Long): String = iso(ms)

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            // Reads 64 KiB at a time, so a large clip is never held whole in memory.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lower-case hex digits per byte, 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Keeps ASCII letters, digits and `_-.: `, at most 60 characters, trimmed. */
    fun cleanReason(text: String): String {
        // && binds before ||, so "_-.: " are always kept while non-ASCII letters are dropped.
        // Trimming follows the 60-character cut. Example: "Read timed out (x)" gives "Read timed
        // out x".
        val kept = text.filter { it.isLetterOrDigit() && it.code < 128 || it in "_-.: " }
        return kept.take(60).trim()
    }

    /** Fixed codes only — the exception message never leaves the phone. */
    fun failureOf(e: Exception): String = when (e) {
        is SocketTimeoutException -> "timeout"
        else -> "no_connection"
    }

    /**
     * The order of checks matters: 401 comes first, and 429 with too_many_reports is caught before
     * the general 429 retry. Example: 404 with no code gives Rejected("http_404"); 409 with code
     * "x" gives Rejected("x").
     */
    fun outcomeFor(status: Int, code: String?): UploadOutcome {
        if (status == 401) return UploadOutcome.NeedsSignIn
        if (status == 429 && code == "too_many_reports") return UploadOutcome.Rejected("too_many_reports")
        if (status == 408 || status == 425 || status == 429 || status >= 500) return UploadOutcome.Retry
        if (status == 409 && code == "not_uploaded") return UploadOutcome.Retry
        if (status == 409 && (code == "clip_incomplete" || code == "conflict")) return UploadOutcome.Retry
        return UploadOutcome.Rejected(code ?: "http_$status")
    }

    private fun outcome(answer: Answer): UploadOutcome {
        // Any 2xx is Done; the body is not read.
        if (answer.status in 200..299) return UploadOutcome.Done
        // Example: a 503 maps to Retry and is returned as RetryFor("http_503"). Other outcomes
        // pass through unchanged.
        val result = outcomeFor(answer.status, codeOf(answer))
        // A plain retry carries the status so the next attempt can report it.
        return if (result == UploadOutcome.Retry) UploadOutcome.RetryFor("http_${answer.status}") else result
    }
}
