package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.bearing
import my.jalvotix.shared.geo.pointAt
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sqrt

/** Locates the curves along a route line and grades them. */
object Curves {
    /** The advisory speed in km/h for a radius in metres, snapped down to 5 and clamped to 15..90. */
    fun advisoryKmh(radius: Int): Int {
        // Speed in m/s from v² = radius · SIDEWAYS; for radius 100 that is √260 ≈ 16.1 m/s ≈ 58
        // km/h, snapped to 55.
        val raw = sqrt(radius * SIDEWAYS) * 3.6
        return (floor(raw / 5).toInt() * 5).coerceIn(15, 90)
    }

    /**
     * Samples the line every 5 m and returns curves in route order, at most MAX_CURVES, leaving
     * out those a turn manoeuvre already covers.
     */
    fun find(line: Line, maneuvers: List<Maneuver>): List<Curve> {
        val n = floor(line.total / STEP).toInt()
        // Lines shorter than 65 m have too few nodes for a window and give no curves.
        if (n < WINDOW + 4) return emptyList()
        val pts = MutableList(n + 1) { pointAt(line, it * STEP) }

        // Running (unwrapped) heading at each node, so a sweep past north doesn't cancel itself.
        val h = DoubleArray(n + 1)
        h[0] = bearing(pts[0], pts[1])
        for (k in 1..n) {
            val b = bearing(pts[k - 1], pts[k])
            // Adds the turn wrapped into -180..180, so going from 350 to a bearing of 10 adds +20,
            // not -340.
            h[k] = h[k - 1] + ((b - norm(h[k - 1]) + 540) % 360 - 180)
        }

        // heading change over w steps starting at node k
        fun turned(k: Int, w: Int): Double = h[min(n, k + w)] - h[k]

        // A run of windows turning the same way; first..to are node indices.
        class Raw(val sign: Double, var first: Int, val from: Int, var to: Int)

        val active = mutableListOf<Raw>()
        var k = 0
        while (k + WINDOW <= n) {
            val a = turned(k, WINDOW)
            if (abs(a) >= MIN_TURN) {
                val sign = a.sign
                val last = active.lastOrNull()
                // Only the newest run can grow; a same-direction window starting within 40 m of
                // its end extends it.
                if (last != null && last.sign == sign && (k * STEP - last.to * STEP) <= JOIN_GAP) {
                    last.to = max(last.to, k + WINDOW); last.first = min(last.first, k)
                } else {
                    active.add(Raw(sign, k, k, k + WINDOW))
                }
            }
            k++
        }

        val turns = maneuvers.filter { isTurn(it.type) }
        val curves = mutableListOf<Curve>()
        for (raw in active) {
            val angle = abs(h[min(n, raw.to)] - h[raw.first])
            // Span less TRIM at each end, never under 20 m; one 45 m window gives 45 − 58, so 20.
            val length = max(MIN_LENGTH, (raw.to - raw.first) * STEP - 2 * TRIM)
            if (angle < MIN_ANGLE || length < MIN_LENGTH) continue

            // Fine radius: look for the tightest 25 m of arc.
            var tightest = 0.0; var tightAt = raw.first
            var f = raw.first
            while (f + FINE <= raw.to) {
                val da = abs(turned(f, FINE))
                if (da > tightest) { tightest = da; tightAt = f }
                f++
            }
            // Arc length over angle in radians: 30° across 25 m gives 25 / 0.524 ≈ 48 m; the 1°
            // floor caps the radius near 1432.
            val radius = max(8, (25.0 / (max(tightest, 1.0) * PI / 180)).roundToInt())

            val startA = raw.first * STEP + TRIM
            val endA = max(startA + length, raw.to * STEP - TRIM)
            // Curves starting within 30 m of the line start are dropped.
            if (startA < NEAR_TURN) continue

            // A turn manoeuvre near the curve already covers it.
            if (turns.any { it.at >= startA - NEAR_TURN && it.at <= endA + NEAR_TURN }) continue

            val severity = severityOf(radius, angle)
            curves.add(
                Curve(
                    startA.roundToInt().toString(),
                    startA, endA, length,
                    angle.roundToInt(),
                    radius,
                    if (raw.sign > 0) "right" else "left",
                    severity,
                    advisoryKmh(radius),
                    (tightAt + FINE / 2.0) * STEP,
                )
            )
            if (curves.size >= MAX_CURVES) return curves
        }
        return curves
    }

    /** "ok" at or under the advisory, "caution" up to 10 km/h over, else "over". */
    fun level(c: Curve, mps: Double): String {
        // Excess in km/h: 20 m/s is 72 km/h, so 7 over an advisory of 65 gives "caution".
        val over = mps * 3.6 - c.advisoryKmh
        if (over <= 0.0) return "ok"
        if (over <= 10.0) return "caution"
        return "over"
    }

    /**
     * About 9 s of travel, kept within 120..400 m; 30 m/s gives 270 m.
     */
    fun sayAhead(mps: Double) = (mps * 9.0).coerceIn(120.0, 400.0)

    fun severityOf(radius: Int, angle: Double): String {
        // Checked first, so a turn of 120° or more is a hairpin at any radius.
        if (angle >= 120.0 || radius < 40) return "hairpin"
        if (radius < 85) return "sharp"
        return "moderate"
    }

    fun showAhead(mps: Double) = (mps * 14.0).coerceIn(300.0, 700.0)
    /**
     * A moderate curve counts only when more than 8 km/h over its advisory.
     */
    fun worth(c: Curve, mps: Double) =
        c.severity != "moderate" || (mps * 3.6) > c.advisoryKmh + 8

    private const val STEP = 5.0
    private const val WINDOW = 9          // 45 m
    private const val FINE = 5            // 25 m
    private const val MIN_TURN = 17.0
    private const val JOIN_GAP = 40.0
    private const val MIN_ANGLE = 30.0
    private const val MIN_LENGTH = 20.0
    private const val TRIM = 29.0
    private const val NEAR_TURN = 30.0
    private const val SIDEWAYS = 2.6
    private const val MAX_CURVES = 600

    // --- fine geometry ------------------------------------------------------------------------

    private fun isTurn(type: Int): Boolean = type in 9..27

    /**
     * Maps into 0..360 even for negatives: -30 becomes 330.
     */
    private fun norm(deg: Double): Double = (deg % 360.0 + 360.0) % 360.0
}
