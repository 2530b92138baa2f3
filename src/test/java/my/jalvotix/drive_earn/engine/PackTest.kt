/*
 * Tests the offline routing pack under Robolectric: an offered pack is downloaded through the
 * phone's DownloadManager, installed under the app's routing folder, used for on-phone routing and
 * deleted; a failed or damaged download leaves no pack; live traffic is written into the pack's
 * traffic tar. Each test gets its own NavService and Dart helper, and both are closed after the
 * test. The downloads() helper plays the system download service: it reads the queued download
 * ids, writes the served bytes to each request's destination and sets its status, so the test
 * decides when each piece finishes or fails.
 */
package my.jalvotix.drive_earn.engine

import android.app.ActivityManager
import android.app.DownloadManager
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowStatFs
import standin.NavService

@RunWith(RobolectricTestRunner::class)
class PackTest {
    /**
     * JUnit builds a new instance for each test, so every test starts its own service with empty
     * files and settings.
     */
    private val service = NavService().start()
    private val dart = Dart()
    private val car = RoutePrefs("car", "balanced", "car", false, false, false, false)
    /**
     * A getter, so the folder is looked up again on each use and can vanish or reappear between
     * calls.
     */
    private val routing get() = File(dart.activity.filesDir, "routing")

    @After fun close() = dart.close(service)

    private fun highTierPhone() {
        val am = dart.activity.getSystemService(ActivityManager::class.java)!!
        // 8L shl 30 is 8,589,934,592 bytes (8 GiB) of total memory, reported through the shadowed
        // ActivityManager.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
    }

    /** A traffic tar with tile 0/000/001.gph holding [edges] speed records. */
    private fun trafficTar(edges: Int): ByteArray {
        // A 32-byte header with the record count as a little-endian int at offset 16, then 8
        // zeroed bytes per record; for 2 records the buffer is 48 bytes.
        val data = ByteBuffer.allocate(32 + edges * 8).order(ByteOrder.LITTLE_ENDIAN).apply { putInt(16, edges) }.array()
        val header = ByteArray(512)
        "0/000/001.gph".toByteArray().copyInto(header)
        "%011o".format(data.size).toByteArray().copyInto(header, 124)
        // The data is padded to one 512-byte block and followed by two empty blocks that end the
        // archive. This only works while the data fits one block (up to 60 records), because
        // otherwise the padding size is negative.
        return header + data + ByteArray(512 - data.size) + ByteArray(1024)
    }

    /** The phone's download service at work: each queued download (or the first [only]) running, failed, or done with what [body] makes of the served file. */
    private fun downloads(status: Int, only: Int = Int.MAX_VALUE, body: (ByteArray) -> ByteArray = { it }): Int {
        val dm = dart.activity.getSystemService(DownloadManager::class.java)!!
        // The cursor is closed by use; the sequence reads one id per row until moveToNext is
        // false.
        val ids = dm.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList() }
        for (id in ids.take(only)) {
            val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(Shadow.extract<ShadowDownloadManager>(dm).getRequest(id))
            // Only a successful download fetches its URI from the service and writes the result of
            // body to the destination. A failed or running one gets a status and no file.
            if (status == DownloadManager.STATUS_SUCCESSFUL) File(request.destination.path!!).writeBytes(body(URL(request.uri.toString()).readBytes()))
            request.status = status
        }
        // Counts every queued download, not just those it touched, so callers can assert how many
        // pieces are still queued.
        return ids.size
    }

    /**
     * The route runs from 3.10,101.60 to toLat,101.62 with the shared car prefs and answers the
     * route as JSON text.
     */
    private fun route(toLat: Double = 3.12) = dart.call("routeTo", 3.10, 101.60, toLat, 101.62, car, 0, emptyList<Double>()) as String

    @Test fun packDownloadsInstallsAndRoutesOnThePhone() {
        highTierPhone()
        service.onPhoneMode = "first"
        service.packVersion = "2026.12"
        service.routingFiles["valhalla_tiles.tar"] = ByteArray(4096) { (it % 251).toByte() }
        service.routingFiles["traffic.tar"] = trafficTar(2)
        dart.call("configureService", service.url, "")
        dart.until { (dart.call("packStatus", true) as PackStatus).state == "offered" }
        // With no disk stats registered, the start is refused with the space problem key; after
        // 50,000 free blocks are registered, the same call returns null.
        assertEquals("app.pack.space", dart.call("startPackDownload", false))
        ShadowStatFs.registerStats(dart.activity.filesDir, 100_000, 50_000, 50_000)
        assertNull(dart.call("startPackDownload", false))
        // Two pieces are queued, one for each file the service serves: the tiles tar and the
        // traffic tar.
        assertEquals(2, downloads(DownloadManager.STATUS_RUNNING))
        assertEquals("downloading", (dart.call("packStatus", false) as PackStatus).state)
        downloads(DownloadManager.STATUS_SUCCESSFUL)
        val ready = dart.call("packStatus", false) as PackStatus
        assertEquals("ready", ready.state)
        assertEquals("2026.12", ready.installedVersion)
        // The installed tiles match the 4096 served bytes in size.
        assertEquals(4096L, File(routing, "valhalla_tiles.tar").length())
        // On-phone routing through the installed pack.
        val route = route()
        assertEquals("phone", Json.parseToJsonElement(route).jsonObject["source"]!!.jsonPrimitive.content)
        // The routing config written next to the tiles names the installed traffic tar by its
        // absolute path.
        assertTrue(File(routing, "valhalla.json").readText().contains(File(routing, "traffic.tar").absolutePath))
        // Valhalla's error answer keeps its code: no edges near the place asked → no route.
        val code = try { route(toLat = 95.0); "" } catch (e: FlutterError) { e.code }
        assertEquals("route.failed", code)
        dart.call("deletePack")
        // After deletion the service may offer the pack again, so "offered" and "none" both count
        // as no pack.
        assertEquals("none", (dart.call("packStatus", false) as PackStatus).state.takeIf { it != "offered" } ?: "none")
        // orEmpty covers the case where the routing folder itself is gone.
        assertTrue(routing.listFiles().orEmpty().isEmpty())
    }

    @Test fun damagedDownloadKeepsNoPack() {
        highTierPhone()
        service.routingFiles["valhalla_tiles.tar"] = ByteArray(2048) { 7 }
        dart.call("configureService", service.url, "")
        dart.until { (dart.call("packStatus", true) as PackStatus).state == "offered" }
        ShadowStatFs.registerStats(dart.activity.filesDir, 100_000, 50_000, 50_000)
        // One piece failing fails the pack and stops the piece still downloading.
        assertNull(dart.call("startPackDownload", true))
        // Only the first queued piece fails; the other is left running.
        downloads(DownloadManager.STATUS_FAILED, only = 1)
        assertEquals("failed", (dart.call("packStatus", false) as PackStatus).state)
        // The still-running piece has been removed from the download queue.
        assertEquals(0, downloads(DownloadManager.STATUS_RUNNING))
        assertNull(dart.call("startPackDownload", true))
        dart.call("cancelPackDownload")
        // Cancelling the restarted download leaves no queued pieces and returns the pack to
        // offered.
        assertEquals(0, downloads(DownloadManager.STATUS_RUNNING))
        assertEquals("offered", (dart.call("packStatus", false) as PackStatus).state)
        assertNull(dart.call("startPackDownload", true))
        // Every served file arrives one byte short, so the install is refused and the tiles file
        // is never kept.
        downloads(DownloadManager.STATUS_SUCCESSFUL) { it.copyOf(it.size - 1) }
        val status = dart.call("packStatus", false) as PackStatus
        assertEquals("failed", status.state)
        assertEquals("app.pack.failed", status.problemKey)
        assertTrue(!File(routing, "valhalla_tiles.tar").exists())
    }

    @Test fun liveTrafficIsWrittenIntoThePack() {
        routing.mkdirs()
        // The pack is installed by hand, and pack.json names the same version the service reports.
        File(routing, "valhalla_tiles.tar").writeBytes(ByteArray(1024) { 1 })
        File(routing, "traffic.tar").writeBytes(trafficTar(2))
        File(routing, "pack.json").writeText("""{"version":"v7"}""")
        service.packVersion = "v7"
        // (1L shl 25) or (1L shl 3) is 33,554,432 + 8 = 33,554,440.
        val edge = (1L shl 25) or (1L shl 3)
        service.traffic += Triple(edge, 42.0, 2)
        dart.call("configureService", service.url, "")
        val state = File(routing, "traffic-applied.txt")
        dart.until { state.isFile }
        // The second line of the applied-state file holds the edge id.
        assertEquals(edge.toString(), state.readLines()[1])
        // Bytes 552..560 are record 1: the 512-byte tar header, then the 32-byte tile header, then
        // the 8 bytes of record 0.
        val record = File(routing, "traffic.tar").readBytes().copyOfRange(512 + 32 + 8, 512 + 32 + 16)
        assertTrue(record.any { it != 0.toByte() })
        // Record 0, at bytes 544..552, stays all zero, so only one record was rewritten.
        assertTrue(File(routing, "traffic.tar").readBytes().copyOfRange(512 + 32, 512 + 40).all { it == 0.toByte() })
    }
}
