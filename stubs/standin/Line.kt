// Stand-in helper for the routing stand-ins (NavService, ShadowValhallaKotlin): a straight line
// through the asked points, its length and its polyline6 text, the manoeuvres at its bends, and the
// stand-ins' road data (road stretches with their posted limits, junctions with their lanes) read
// from plain CSV rows and packed as tiles of a tar, as the routing pack holds them.
package standin

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A road stretch from [a] to [b] with its posted limit; [edge] is its id in the routing pack. */
class Road(val a: Pair<Double, Double>, val b: Pair<Double, Double>, val kph: Int, val name: String, val edge: Long)

/** A junction: branches to the left, right and ahead, a signal, and its lanes (`l`/`s`/`r` per lane, as `l|s|sr`). */
class Junction(val at: Pair<Double, Double>, val left: Int, val right: Int, val ahead: Int, val signal: Boolean, val lanes: String)

/** One manoeuvre of a line: its type, its first and last vertex, metres and seconds, street and lanes (directions, active, valid). */
class Turn(val type: Int, val begin: Int, val end: Int, val meters: Double, val seconds: Double, val street: String, val lanes: List<IntArray>?) {
    /** The street as a list of names, as both routing answers give it. */
    fun streetsJson() = JsonArray(listOf(street).filter { it.isNotEmpty() }.map(::JsonPrimitive))

    /** The lanes as Valhalla's lane objects, or null for none. */
    fun lanesJson() = lanes?.let { JsonArray(it.map { (d, a, v) -> buildJsonObject { put("directions", d); put("active", a); put("valid", v) } }) }
}

object Line {
    /** The points joined by straight legs, a vertex at least every [stepM] metres. */
    fun through(points: List<Pair<Double, Double>>, stepM: Double = 100.0): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        for (i in 0 until points.size - 1) {
            val (a, b) = points[i] to points[i + 1]
            val n = steps(a, b, stepM)
            for (k in 0 until n) out += (a.first + (b.first - a.first) * k / n) to (a.second + (b.second - a.second) * k / n)
        }
        points.lastOrNull()?.let { out += it }
        return out
    }

    private fun steps(a: Pair<Double, Double>, b: Pair<Double, Double>, stepM: Double) = ceil(metres(a, b) / stepM).toInt().coerceIn(1, 200)

    fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = Math.PI / 180
        val h = sin((b.first - a.first) * r / 2).let { it * it } +
            cos(a.first * r) * cos(b.first * r) * sin((b.second - a.second) * r / 2).let { it * it }
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    fun length(line: List<Pair<Double, Double>>): Double = line.zipWithNext { a, b -> metres(a, b) }.sum()

    /** Compass bearing from [a] to [b], degrees. */
    fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = Math.PI / 180
        val y = sin((b.second - a.second) * r) * cos(b.first * r)
        val x = cos(a.first * r) * sin(b.first * r) - sin(a.first * r) * cos(b.first * r) * cos((b.second - a.second) * r)
        return (atan2(y, x) / r + 360) % 360
    }

    /** Metres from [p] to the segment [a]–[b] (flat near the segment). */
    fun off(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val c = cos(p.first * Math.PI / 180)
        val (bx, by) = (b.second - a.second) * c to b.first - a.first
        val (px, py) = (p.second - a.second) * c to p.first - a.first
        val t = if (bx == 0.0 && by == 0.0) 0.0 else ((px * bx + py * by) / (bx * bx + by * by)).coerceIn(0.0, 1.0)
        return metres(p, (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t))
    }

    /** The road under [p] (within 30 m), the nearest when several are. */
    fun roadAt(roads: List<Road>, p: Pair<Double, Double>): Road? =
        roads.map { it to off(p, it.a, it.b) }.filter { it.second < 30.0 }.minByOrNull { it.second }?.first

    /** The road under each segment of [line] (by its midpoint). */
    fun roadsAlong(roads: List<Road>, line: List<Pair<Double, Double>>): List<Road?> =
        line.zipWithNext { a, b -> roadAt(roads, (a.first + b.first) / 2 to (a.second + b.second) / 2) }

    /** Stretches of [line] with a posted limit: share of the line from, to, and km/h; same limits joined. */
    fun limits(roads: List<Road>, line: List<Pair<Double, Double>>): List<Triple<Double, Double, Int>> {
        val total = length(line).takeIf { it > 0 } ?: return emptyList()
        val out = ArrayList<Triple<Double, Double, Int>>()
        var at = 0.0
        roadsAlong(roads, line).forEachIndexed { i, road ->
            val next = at + metres(line[i], line[i + 1])
            if (road != null) {
                val last = out.lastOrNull()
                if (last != null && last.third == road.kph && abs(last.second - at / total) < 1e-9) out[out.size - 1] = Triple(last.first, next / total, road.kph)
                else out += Triple(at / total, next / total, road.kph)
            }
            at = next
        }
        return out
    }

    /**
     * The manoeuvres of the line through [stops]: the start, a turn at each stop where the bearing
     * changes by 10° or more (its type from the change: slight, plain, sharp or a U-turn, right or
     * left) with the lanes of a junction there, and the arrival. [kmh] is the speed of each segment
     * of [line], [street] the road name of each.
     */
    fun turns(stops: List<Pair<Double, Double>>, line: List<Pair<Double, Double>>, kmh: (Int) -> Double, street: (Int) -> String, junctions: List<Junction>): List<Turn> {
        val last = line.size - 1
        val starts = mutableListOf(0 to 1)
        var at = 0
        for (k in 1 until stops.size - 1) {
            at += steps(stops[k - 1], stops[k], 100.0)
            if (at <= 0 || at >= last) continue
            val change = (bearing(line[at], line[at + 1]) - bearing(line[at - 1], line[at]) + 540) % 360 - 180
            val type = when {
                abs(change) < 10 -> continue
                abs(change) < 45 -> if (change > 0) 9 else 16
                abs(change) < 135 -> if (change > 0) 10 else 15
                abs(change) < 170 -> if (change > 0) 11 else 14
                else -> if (change > 0) 12 else 13
            }
            starts += at to type
        }
        starts += last to 4
        return starts.mapIndexed { i, (begin, type) ->
            val end = starts.getOrNull(i + 1)?.first ?: last
            val metres = (begin until end).map { metres(line[it], line[it + 1]) }
            val lanes = junctions.filter { type != 1 && type != 4 && metres(it.at, line[begin]) < 30.0 }.firstOrNull { it.lanes.isNotBlank() }?.let { lanes(it.lanes, type) }
            Turn(type, begin, end, metres.sum(), metres.indices.sumOf { metres[it] / (kmh(begin + it).coerceAtLeast(1.0) / 3.6) }, if (begin < last) street(begin) else "", lanes)
        }
    }

    /** Lanes `l|s|sr` as Valhalla's direction bits; the ones leading the way of turn [type] active and valid. */
    private fun lanes(text: String, type: Int): List<IntArray> {
        val want = if (type in 9..12) 64 or 32 or 128 else if (type in 13..16) 8 or 16 or 4 else 2
        return text.split('|').map { lane ->
            val bits = lane.fold(0) { b, c -> b or when (c) { 'l' -> 8; 's' -> 2; 'r' -> 64; else -> 0 } }
            intArrayOf(bits, bits and want, bits and want)
        }
    }

    /**
     * The line through [stops] and its manoeuvres, each segment driven at the [live] speed (km/h by
     * edge) of the road under it, else its limit, else 50 km/h (5 km/h [walking]).
     */
    fun route(stops: List<Pair<Double, Double>>, roads: List<Road>, junctions: List<Junction>, live: Map<Long, Double>, walking: Boolean): Pair<List<Pair<Double, Double>>, List<Turn>> {
        val line = through(stops)
        val under = roadsAlong(roads, line)
        val kmh = { i: Int -> if (walking) 5.0 else under[i]?.let { live[it.edge] ?: it.kph.toDouble() } ?: 50.0 }
        return line to turns(stops, line, kmh, { under[it]?.name.orEmpty() }, junctions)
    }

    /** The stops of up to two alternatives (of [count] asked) to the way through [stops]: round a point off either side. */
    fun alternatives(stops: List<Pair<Double, Double>>, count: Int): List<List<Pair<Double, Double>>> =
        (1..count.coerceIn(0, 2)).map { side -> listOf(stops.first(), detour(stops.first(), stops.last(), if (side == 1) 1 else -1), stops.last()) }

    /** A point off the middle of [a]–[b], to the left ([side] 1) or right (-1), a fifth of the way's length away. */
    private fun detour(a: Pair<Double, Double>, b: Pair<Double, Double>, side: Int): Pair<Double, Double> {
        val c = cos((a.first + b.first) / 2 * Math.PI / 180)
        val (x, y) = (b.second - a.second) * c to b.first - a.first
        return ((a.first + b.first) / 2 + side * 0.2 * x) to ((a.second + b.second) / 2 - side * 0.2 * y / c)
    }

    /** The level-2 tile (0.25°) holding [p], by Valhalla's numbering. */
    fun tile(p: Pair<Double, Double>): Long = floor((p.first + 90) / 0.25).toLong() * 1440 + floor((p.second + 180) / 0.25).toLong()

    fun tileName(tile: Long): String = "%09d".format(tile).chunked(3).joinToString("/", "2/", ".gph")

    /** The tile of a `2/xxx/yyy/zzz.gph` name, or null. */
    fun tileOf(name: String): Long? = Regex("""2/(\d{3})/(\d{3})/(\d{3})\.gph""").matchEntire(name)?.groupValues?.drop(1)?.joinToString("")?.toLong()

    /** The routing pack's edge id of record [record] of [tile]: level in bits 0-2, tile in 3-24, record above. */
    fun edge(tile: Long, record: Int): Long = (record.toLong() shl 25) or (tile shl 3) or 2

    /** The rows of a CSV text as fields; blank lines, `#` lines and a header (first field not a number) left out. */
    fun rows(text: String): List<List<String>> = text.lines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line -> line.split(',').map { it.trim() } }
        .filter { it[0].toDoubleOrNull() != null }

    /** A tile's text: its roads (`edge,lat,lon,lat,lon,kph,name`, in record order) and junctions (`node,lat,lon,left,right,ahead,signal,lanes`). */
    fun tileText(roads: List<Road>, junctions: List<Junction>): String =
        (roads.map { "edge,${it.a.first},${it.a.second},${it.b.first},${it.b.second},${it.kph},${it.name}" } +
            junctions.map { "node,${it.at.first},${it.at.second},${it.left},${it.right},${it.ahead},${it.signal},${it.lanes}" })
            .joinToString("\n", postfix = "\n")

    /** The roads and junctions of a tile's text; their edges numbered in [tile]. */
    fun readTile(tile: Long, text: String): Pair<List<Road>, List<Junction>> {
        val lines = text.lines().map { it.split(',') }
        val roads = lines.filter { it[0] == "edge" && it.size >= 7 }.mapIndexed { i, f ->
            Road(f[1].toDouble() to f[2].toDouble(), f[3].toDouble() to f[4].toDouble(), f[5].toInt(), f[6], edge(tile, i))
        }
        val junctions = lines.filter { it[0] == "node" && it.size >= 8 }.map { f ->
            Junction(f[1].toDouble() to f[2].toDouble(), f[3].toInt(), f[4].toInt(), f[5].toInt(), f[6].toBoolean(), f[7])
        }
        return roads to junctions
    }

    /** A ustar archive of [members] (name, bytes). */
    fun tar(members: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((name, data) in members) {
            val h = ByteArray(512)
            fun field(at: Int, text: String) = text.toByteArray().copyInto(h, at)
            field(0, name); field(100, "0000644"); field(108, "0000000"); field(116, "0000000")
            field(124, "%011o".format(data.size)); field(136, "%011o".format(0)); field(148, "        ")
            field(156, "0"); field(257, "ustar"); field(263, "00")
            field(148, "%06o".format(h.sumOf { it.toInt() and 0xff }) + "\u0000 ")
            out.write(h); out.write(data); out.write(ByteArray((512 - data.size % 512) % 512))
        }
        out.write(ByteArray(1024))
        return out.toByteArray()
    }

    /** The members of a ustar archive: name, data start and size; none when it is not one. */
    fun members(bytes: ByteArray): List<Triple<String, Int, Int>> {
        val out = ArrayList<Triple<String, Int, Int>>()
        var pos = 0
        while (pos + 512 <= bytes.size && bytes[pos] != 0.toByte()) {
            if (String(bytes, pos + 257, 5) != "ustar") break
            val name = String(bytes, pos, 100).substringBefore('\u0000')
            val size = String(bytes, pos + 124, 12).trim('\u0000', ' ').toIntOrNull(8) ?: break
            out += Triple(name, pos + 512, size)
            pos += 512 + (size + 511) / 512 * 512
        }
        return out
    }

    /** Encoded polyline at 1e-6 precision. */
    fun polyline6(line: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var lat = 0L
        var lon = 0L
        for ((la, lo) in line) {
            val y = (la * 1e6).roundToLong()
            val x = (lo * 1e6).roundToLong()
            put(sb, y - lat); put(sb, x - lon)
            lat = y; lon = x
        }
        return sb.toString()
    }

    private fun put(sb: StringBuilder, value: Long) {
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) { sb.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
        sb.append((v + 63).toInt().toChar())
    }
}
