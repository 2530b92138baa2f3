// Stand-in helper for the routing stand-ins (NavService, ShadowValhallaKotlin): a straight line
// through the asked points, its length and its polyline6 text. No road data: the line is the route.
package standin

import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object Line {
    /** The points joined by straight legs, a vertex at least every [stepM] metres. */
    fun through(points: List<Pair<Double, Double>>, stepM: Double = 100.0): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        for (i in 0 until points.size - 1) {
            val (a, b) = points[i] to points[i + 1]
            val n = ceil(metres(a, b) / stepM).toInt().coerceIn(1, 200)
            for (k in 0 until n) out += (a.first + (b.first - a.first) * k / n) to (a.second + (b.second - a.second) * k / n)
        }
        points.lastOrNull()?.let { out += it }
        return out
    }

    fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = Math.PI / 180
        val h = sin((b.first - a.first) * r / 2).let { it * it } +
            cos(a.first * r) * cos(b.first * r) * sin((b.second - a.second) * r / 2).let { it * it }
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    fun length(line: List<Pair<Double, Double>>): Double = line.zipWithNext { a, b -> metres(a, b) }.sum()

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
