/*
 * Checks how live traffic speeds are written into routing tiles held inside a tar archive, and how
 * the feed that carries them is fetched and parsed. `Tar` builds an in-memory archive whose tile
 * offsets are known, so the test can read back the 8-byte values that `TrafficTarWriter` writes.
 * `PhoneTraffic.apply` writes a feed only when its graph id matches, and clears edges that a later
 * feed leaves out. `expire` clears everything once `keepMinutes` have passed since the last apply.
 * The feed test also checks that `DriveEngine` asks the configured service with its token and
 * leaves no threads behind.
 */
package my.jalvotix.shared.traffic

import kotlinx.coroutines.runBlocking
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.TestRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrafficTest {
    /** An in-memory tar of tiles, each (name, edge count); data is 32 header bytes plus the records. */
    private class Tar(vararg tiles: Pair<String, Int>) : TrafficFile {
        /**
         * Written by `write`, so the test can read the writer's results back from it.
         */
        var bytes = ByteArray(0)
        /**
         * The offset of each entry's data, just after its 512-byte header, in build order.
         */
        val starts = ArrayList<Long>()
        init {
            val out = java.io.ByteArrayOutputStream()
            for ((name, count) in tiles) {
                // For example, 4 edges need 32 + 4 × 8 = 64 bytes.
                val size = 32 + count * 8
                val header = ByteArray(512)
                name.toByteArray().copyInto(header)
                "%011o".format(size).toByteArray().copyInto(header, 124)
                out.write(header)
                starts += out.size().toLong()
                // Data is padded to whole 512-byte blocks: 64 bytes take one block, and 832 bytes
                // take two.
                val data = ByteArray((size + 511) / 512 * 512)
                // The edge count is written into the data at byte 16 as a single byte.
                data[16] = count.toByte()
                out.write(data)
            }
            // Two zero blocks mark the end of the archive.
            out.write(ByteArray(1024))
            bytes = out.toByteArray()
        }
        override val length get() = bytes.size.toLong()
        override fun read(position: Long, size: Int) = bytes.copyOfRange(position.toInt(), position.toInt() + size)
        override fun write(position: Long, bytes: ByteArray) { bytes.copyInto(this.bytes, position.toInt()) }
        /**
         * Reads 8 bytes as a little-endian long.
         */
        fun long(position: Long) = (0 until 8).fold(0L) { acc, i -> acc or ((bytes[(position + i).toInt()].toLong() and 0xFF) shl (8 * i)) }
    }

    /**
     * The side goes in bits 0–2, the tile from bit 3 and the record from bit 25. For example,
     * `edge(2, 1234, 3)` is 3 shl 25 or 1234 shl 3 or 2.
     */
    private fun edge(side: Int, tile: Long, record: Long) = (record shl 25) or (tile shl 3) or side.toLong()

    @Test
    fun liveSpeedsAreWrittenIntoTheTilesAndExpire() {
        // `notes.txt` is not a tile, so the writer counts only 2 tiles.
        val tar = Tar("2/000/001/234.gph" to 4, "2/000/001/235.gph" to 100, "notes.txt" to 1)
        val writer = TrafficTarWriter(tar)
        assertEquals(2, writer.tiles)
        // Record 4 of a 4-edge tile is out of range, and side 5 is rejected. Those are the two
        // skips checked further down.
        val feed = TrafficFeed("g1", 0, 15, listOf(EdgeSpeed(edge(2, 1234, 3), 25.0, 2), EdgeSpeed(edge(2, 1235, 99), 80.0, 1),
            EdgeSpeed(edge(2, 1234, 4), 50.0, 1), EdgeSpeed(edge(5, 1234, 0), 50.0, 1)))
        // The feed's graph `g1` does not match `g0`, so nothing is written and the result is null.
        assertNull(PhoneTraffic.apply(writer, feed, "g0", null, 100))
        val applied = PhoneTraffic.apply(writer, feed, "g1", null, 100)!!
        val (first, second) = tar.starts
        // Record 3 of the first tile sits after the 32-byte header: 32 + 3 × 8.
        assertEquals(TrafficSpeedCodec.encode(25.0, 2), tar.long(first + 32 + 3 * 8))
        assertEquals(13L, tar.long(first + 32 + 3 * 8) and 0x7F) // 12.5 rounds up
        assertEquals(TrafficSpeedCodec.encode(80.0, 1), tar.long(second + 32 + 99 * 8))
        // Offset 8 of each written tile's data holds the apply time, 100.
        assertEquals(100L, tar.long(first + 8))
        assertEquals(100L, tar.long(second + 8))
        // Writing the same edges again reports 2 written, 0 cleared and 2 skipped.
        assertEquals(TrafficWrite(written = 2, cleared = 0, skipped = 2), writer.apply(feed.edges, emptyList(), 100))

        // An edge missing from the next feed is cleared; everything clears after keepMinutes.
        val next = PhoneTraffic.apply(writer, feed.copy(edges = feed.edges.take(1)), "g1", applied, 200)!!
        assertEquals(TrafficSpeedCodec.unknown(), tar.long(second + 32 + 99 * 8))
        // 15 minutes is 900 s, and 1099 is one second short of 200 + 900, so nothing changes yet.
        assertEquals(next, PhoneTraffic.expire(writer, next, 15, 200 + 899))
        // At exactly 900 s past the last apply, every edge is cleared and the set is emptied.
        assertEquals(AppliedTraffic(emptySet(), 1100), PhoneTraffic.expire(writer, next, 15, 1100))
        assertEquals(TrafficSpeedCodec.unknown(), tar.long(first + 32 + 3 * 8))
    }

    @Test
    fun theFeedIsFetchedAndParsed() = runBlocking {
        // Numbers given as strings are read. Rows with fewer than three values or a non-numeric
        // edge are dropped, and a fourth value is ignored. `keepMinutes` defaults to 15.
        val feed = parseTrafficFeed("""{"graph":"g1","at":"17","edges":[[1,"40.5",2],[2,30],["x",1,1],[3,20,1,9]]}""")!!
        assertEquals(TrafficFeed("g1", 17, 15, listOf(EdgeSpeed(1, 40.5, 2), EdgeSpeed(3, 20.0, 1))), feed)
        // A feed with no `edges` is rejected, but a null graph is allowed.
        assertNull(parseTrafficFeed("""{"graph":"g1"}"""))
        assertNull(parseTrafficFeed("""{"graph":null,"edges":[]}""")!!.graph)

        var auth: String? = null
        val (server, url) = TestRoutes.serve { ex, _ ->
            auth = ex.requestHeaders.getFirst("Authorization")
            // Only the feed path answers, with `keepMinutes` 5 and no `at`.
            if (ex.requestURI.path == "/api/v1/traffic/feed") 200 to """{"graph":"g2","keepMinutes":5,"edges":[[7,50,1]]}""" else 404 to ""
        }
        try {
            val engine = DriveEngine()
            // With no service configured, there is nothing to ask.
            assertNull(engine.loadTrafficFeed())
            engine.configureService(url, "tok")
            // A missing `at` reads as 0.
            assertEquals(TrafficFeed("g2", 0, 5, listOf(EdgeSpeed(7, 50.0, 1))), engine.loadTrafficFeed())
            assertEquals("Bearer tok", auth)
            // The wrong base path gets 404, which gives null rather than an error.
            assertNull(fetchTrafficFeed(url + "x/", ""))
            // Each round of the minute loop asks with a fresh client: rounds leave no threads behind.
            val threads = Thread.activeCount()
            repeat(80) { engine.loadTrafficFeed() }
            // 80 rounds may add fewer than 20 live threads.
            assertTrue(Thread.activeCount() < threads + 20)
        } finally {
            server.stop(0)
        }
    }
}
