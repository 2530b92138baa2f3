package my.jalvotix.shared.traffic

import java.io.IOException

/**
 * Minimal ustar member-index + write-back over a traffic tar. Not a general tar reader:
 * it indexes `.gph` tile members by their header names and writes 8-byte edge records
 * at `dataStart + 32 + recordId*8`, stamping the tile timestamp at `dataStart + 8`.
 */
class TrafficTarWriter(private val file: TrafficFile) {

    // tile -> (dataStart, size), built once by scanning the ustar headers only.
    private val index: Map<Pair<Int, Long>, Pair<Long, Long>> by lazy { buildIndex() }

    private fun le64(v: Long): ByteArray = ByteArray(8) { (v ushr (it * 8)).toByte() }
    private fun readLe32(b: ByteArray): Long =
        (0 until 4).fold(0L) { acc, i -> acc or ((b[i].toLong() and 0xFFL) shl (i * 8)) }

    private fun ascii(b: ByteArray, offset: Int, length: Int): String =
        b.copyOfRange(offset, offset + length)
            .takeWhile { it != 0.toByte() }
            .joinToString("") { it.toInt().toChar().toString() }

    /**
     * A blank field reads as 0. A non-octal field gives null, which stops indexing.
     */
    private fun octal(b: ByteArray, offset: Int, length: Int): Long? {
        val s = ascii(b, offset, length).trim { it == ' ' || it == '\u0000' }
        if (s.isEmpty()) return 0L
        return s.toLongOrNull(8)
    }

    companion object {
        private const val HEADER = 32L
        private const val SPEED = 8L

        /** "<side>/<digits...>.gph" -> (side, digits joined as a decimal number). null if not such a tile name. */
        fun tileOf(name: String): Pair<Int, Long>? {
            // For example, "3/1/234.gph" gives (3, 1234). Leading zeros are lost, so "3/01/23.gph"
            // and "3/123.gph" collide.
            var base = name
            if (!base.endsWith(".gph")) return null
            base = base.removeSuffix(".gph")
            val parts = base.split('/').filter { it.isNotEmpty() }
            if (parts.size < 2) return null
            // side must be a number in 0..7
            val side = parts[0].toIntOrNull()?.takeIf { it in 0..7 } ?: return null
            val digits = parts.subList(1, parts.size).joinToString("")
            if (digits.isEmpty() || digits.any { it !in '0'..'9' }) return null
            val number = digits.toLongOrNull(10) ?: return null
            return side to number
        }
    }

    private fun buildIndex(): Map<Pair<Int, Long>, Pair<Long, Long>> {
        val out = HashMap<Pair<Int, Long>, Pair<Long, Long>>()
        var pos = 0L
        while (pos + 512 <= file.length) {
            val hdr = file.read(pos, 512)
            if (hdr.all { it == 0.toByte() }) break // a zero block ends the archive
            val name = run {
                val prefix = ascii(hdr, 345, 155)
                val n = ascii(hdr, 0, 100)
                if (prefix.isNotEmpty()) "$prefix/$n" else n
            }
            val size = octal(hdr, 124, 12) ?: break
            // If a tile name appears twice, the later member wins.
            tileOf(name)?.let { out[it] = (pos + 512) to size }   // dataStart, size
            // Member data is padded to whole 512-byte blocks. For example, size 1000 advances 512
            // + 1024.
            pos += 512 + (((size + 511) / 512) * 512)
        }
        return out
    }

    /** Writes one edge record; returns false if the tile is absent or the record id is out of range. */
    @Throws(IOException::class)
    private fun write(edge: Long, speed: Long, touched: MutableSet<Pair<Int, Long>>): Boolean {
        // Edge id layout: bits 0-2 are the side, bits 3-24 the tile number, bits 25 and up the
        // record id. For example, (5 shl 25) or (1234 shl 3) or 2 gives side 2, tile 1234, record
        // 5. Tiles numbered above 0x3FFFFF can never be addressed.
        val side = (edge and 0x7).toInt()
        val tile = (edge ushr 3) and 0x3FFFFFL
        val recordId = edge ushr 25
        val (dataStart, size) = index[side to tile] ?: return false      // tile absent
        // The edge count is an unsigned little-endian 32-bit value at dataStart + 16.
        val edgeCount = readLe32(file.read(dataStart + 16, 4))
        if (recordId >= edgeCount) return false                         // out of range
        val speedEnd = HEADER + edgeCount * SPEED
        if (speedEnd > size) return false                               // speed block past the member's data
        // Record slot is dataStart + 32 + recordId*8, so record 5 lands at dataStart + 72.
        file.write(dataStart + HEADER + recordId * SPEED, le64(speed))
        touched.add(side to tile)
        return true
    }

    /**
     * Encodes each [EdgeSpeed] with [TrafficSpeedCodec] and writes it; clears [cleared]
     * edges to the codec's unknown value.
     * Touches a tile's timestamp only when at least one of its edges wrote or cleared.
     */
    @Throws(IOException::class)
    fun apply(updates: List<EdgeSpeed>, cleared: Collection<Long>, nowSeconds: Long): TrafficWrite {
        var written = 0
        var clearedCount = 0
        var skipped = 0
        val touched = HashSet<Pair<Int, Long>>()
        for (u in updates) {
            val record = TrafficSpeedCodec.encode(u.kph, u.congestion)
            if (write(u.edge, record, touched)) written++ else skipped++
        }
        for (id in cleared) {
            if (write(id, TrafficSpeedCodec.unknown(), touched)) clearedCount++ else skipped++
        }
        // stamp the timestamp of every tile that was touched
        for (tile in touched) {
            // getValue cannot throw here because write adds a tile to touched only after finding
            // it in index.
            val (dataStart, _) = index.getValue(tile)
            // Runs after all records, so each touched tile is stamped once however many of its
            // edges changed.
            file.write(dataStart + 8, le64(nowSeconds))
        }
        return TrafficWrite(written = written, cleared = clearedCount, skipped = skipped)
    }

    /**
     * Reading this forces the one-time header scan.
     */
    val tiles: Int get() = index.size
}
