/*
 * Tests EarnHttp.send against an EarnServer that each test instance starts with 1000-byte parts
 * and stops after the test. The first test maps server answers, a dead address and bare status
 * codes to UploadOutcome values. The second sends a snapshot through the server and then directly,
 * and checks the request methods used. The third sends a clip in parts through an
 * EarnHttp.ClipGate that pauses and later resumes the upload, then sends a whole clip with a
 * SHA-256 checksum to a server without the parts route.
 */
package my.jalvotix.drive_earn.earn

import earnserver.EarnServer
import java.io.File
import java.nio.file.Files
import my.jalvotix.shared.earn.ClipWait
import my.jalvotix.shared.earn.UploadItem
import my.jalvotix.shared.earn.UploadOutcome
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EarnHttpTest {
    /**
     * With 1000-byte parts, a 3500-byte clip goes up as 1000, 1000, 1000 and 500.
     */
    private val server = EarnServer(partBytes = 1_000).start()
    /**
     * Each test instance gets its own temporary folder for the files it sends.
     */
    private val dir: File = Files.createTempDirectory("earn").toFile()

    @After
    fun stop() = server.stop()

    /**
     * Bytes repeat with period 251, so a part sent at the wrong offset would not compare equal.
     */
    private fun file(name: String, size: Int) = File(dir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    /**
     * Sends to the server's base URL with token "tok" and device "d1", passing the gate only when
     * given.
     */
    private fun send(item: UploadItem, gate: EarnHttp.ClipGate? = null) = EarnHttp.send(server.url + "/", "tok", item, "d1", gate)

    /**
     * A session must be started before gps, clip, snapshot or end items for it are accepted.
     */
    private fun started(sid: String) = assertEquals(UploadOutcome.Done, send(UploadItem("$sid/start", "start", sid)))

    @Test
    fun answersMapToOutcomes() {
        // With only "good" listed, "tok" is refused and send asks for sign-in; with the list empty
        // the rest of the test is let through.
        server.tokens += "good"
        assertEquals(UploadOutcome.NeedsSignIn, send(UploadItem("a", "start", "s1")))
        server.tokens.clear()
        assertEquals(UploadOutcome.Rejected("no_session"), send(UploadItem("e", "end", "nope")))
        started("s1")
        assertEquals(UploadOutcome.Rejected("file_missing"), send(UploadItem("g", "gps", "s1", file = "/none.json")))
        // A clip item without a sha256 entry in its meta is rejected as no_checksum.
        assertEquals(UploadOutcome.Rejected("no_checksum"), send(UploadItem("c", "clip", "s1", file = file("c.mp4", 10).path)))
        // Five reports are taken; the sixth is refused as too_many_reports.
        repeat(5) { send(UploadItem("b$it", "bug", "r$it", body = """{"id":"r$it"}""")) }
        assertEquals(UploadOutcome.Rejected("too_many_reports"), send(UploadItem("b", "bug", "r9", body = "{}")))
        // Nothing answers at this address, so the outcome is to retry later with the reason
        // no_connection.
        assertEquals(UploadOutcome.RetryFor("no_connection"), EarnHttp.send("http://127.0.0.1:9", "tok", UploadItem("a", "start", "s"), ""))
        // outcomeFor works without a request: 409 with clip_incomplete retries, 409 without a code
        // is rejected as http_409, and 503 retries.
        assertEquals(UploadOutcome.Retry, EarnHttp.outcomeFor(409, "clip_incomplete"))
        assertEquals(UploadOutcome.Rejected("http_409"), EarnHttp.outcomeFor(409, null))
        assertEquals(UploadOutcome.Retry, EarnHttp.outcomeFor(503, "busy"))
    }

    @Test
    fun snapshotsGoDirectOrThroughTheServer() {
        started("s1")
        val jpeg = file("p.jpg", 5_000)
        // Sequence 3 in session s1 is stored by the server under "s1/3".
        val item = UploadItem("p", "snapshot", "s1", 3, jpeg.path, meta = mapOf("capturedMs" to "0", "lat" to "3.1", "reason" to "turn"))
        assertEquals(UploadOutcome.Done, send(item))
        assertArrayEquals(jpeg.readBytes(), server.snapshots["s1/3"])
        // Sending a snapshot the server already holds still counts as done.
        assertEquals(UploadOutcome.Done, send(item)) // already held: "done"
        server.direct = true
        assertEquals(UploadOutcome.Done, send(item.copy(seq = 4)))
        assertArrayEquals(jpeg.readBytes(), server.snapshots["s1/4"])
        // The methods of the last three requests must be POST, PUT and POST.
        assertEquals(listOf("POST", "PUT", "POST"), server.requests.takeLast(3).map { it.substringBefore(' ') })
    }

    @Test
    fun clipPartsPauseAtTheGateAndResume() {
        started("s1")
        val clip = file("c.mp4", 3_500)
        val item = UploadItem("c", "tripclip", "s1", 0, clip.path, meta = mapOf("startedMs" to "0", "durationS" to "30"))
        // The gate admits two parts and then reports the daily limit.
        var allowed = 2
        val sent = mutableListOf<Long>()
        val gate = object : EarnHttp.ClipGate {
            // The check reads allowed before decrementing it, so values 2 and 1 pass and 0 stops.
            override fun waitFor(nextBytes: Long) = if (allowed-- > 0) ClipWait.None else ClipWait.DailyLimit
            override fun sent(bytes: Long) { sent += bytes }
        }
        // Hitting the daily limit pauses the upload for 30 minutes after two 1000-byte parts.
        assertEquals(UploadOutcome.Paused(30 * 60_000L), send(item, gate))
        assertEquals(listOf(1_000L, 1_000L), sent)
        allowed = 10
        // Resuming sends only the remaining 1000 and 500 bytes, and the server holds the whole
        // clip.
        assertEquals(UploadOutcome.Done, send(item, gate))
        assertEquals(listOf(1_000L, 1_000L, 1_000L, 500L), sent)
        assertArrayEquals(clip.readBytes(), server.clips["s1/0"])
        // A server without the parts route takes a plain clip whole.
        server.partsRoute = false
        // A plain clip needs its SHA-256 in meta, added here as lowercase hex.
        val plain = item.copy(kind = "clip", seq = 1, meta = item.meta + ("sha256" to sha(clip)))
        assertEquals(UploadOutcome.Done, send(plain))
        assertArrayEquals(clip.readBytes(), server.clips["s1/1"])
        // A checksum of 64 zeros does not match the file, so the server rejects it.
        assertEquals(UploadOutcome.Rejected("checksum_mismatch"), send(plain.copy(seq = 2, meta = plain.meta + ("sha256" to "0".repeat(64)))))
    }

    /**
     * Hex-encodes the digest with two lowercase digits per byte, 64 characters in all.
     */
    private fun sha(f: File) = java.security.MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
