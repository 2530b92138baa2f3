package my.jalvotix.shared.earn

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Decides which GPS fixes are worth writing down, without losing the path shape.
 *
 * Keeping a fix only when it has moved far enough would lose the path shape:
 * driving out and back contributes the same displacement a straight line would.
 *
 * So this keeps a fix only if dropping it would push the path off the true line.
 * It anchors at a kept fix and holds every later fix while all held fixes sit
 * within [GpsThinning.toleranceM] of the anchor-to-newest segment. Once one falls
 * further out, the last held fix is kept, the anchor slides up to it, and the
 * straight line continues from there. Held fixes that are never kept are dropped,
 * which is safe because they lie within tolerance of the kept line.
 *
 * Deviation is measured against the anchor-to-newest segment at every held point,
 * not just the latest: the worst point so far can be an earlier one (an
 * out-and-back excursion), and testing only the newest would miss it. A segment
 * is also closed once the newest fix is [GpsThinning.maxGapSec] or more after
 * the anchor.
 */
class GpsThinner(
    private val config: GpsThinning = GpsThinning(),
) {
    // The last kept fix: the anchor of the segment currently being held.
    private var anchor: Fix? = null
    /**
     * Fixes after the anchor that have not been forwarded yet; the anchor itself is never in here.
     */
    private val held: MutableList<Fix> = mutableListOf()

    /** Returns the fixes to forward now: usually empty, the very first [fix], or
     *  the last held fix when the segment closes. */
    fun offer(fix: Fix): List<Fix> {
        val a = anchor
        if (a == null) {
            // The first fix after construction or reset is forwarded at once, so the path start is
            // always kept.
            anchor = fix; return listOf(fix)
        }
        // Time cap, measured to the candidate itself, so a fix arriving after a
        // quiet period closes the old segment at its last held point before it.
        if (held.isNotEmpty() && (fix.tMs - a.tMs >= config.maxGapSec * 1000L ||
                    deviation(a, fix) > config.toleranceM)
        ) {
            // The candidate that broke tolerance is not kept yet; it becomes the first held fix of
            // the segment starting at end.
            val end = held.last()
            anchor = end
            held.clear()
            held.add(fix)
            return listOf(end)
        }
        held.add(fix)
        return emptyList()
    }

    /** Ends the segment at its last held fix, so nothing held is lost. */
    fun flush(): List<Fix> {
        // Moving the anchor to end lets a later offer continue the line from the last forwarded
        // fix instead of forwarding it twice.
        val end = held.lastOrNull() ?: return emptyList()
        held.clear()
        anchor = end
        return listOf(end)
    }

    /** The total length of [points], in metres. */
    fun lengthOf(points: List<Fix>): Double = length(points)

    /**
     * The next offer is treated as a fresh start and forwarded at once.
     */
    fun reset() {
        anchor = null
        held.clear()
    }

    /**
     * Worst distance of any held fix from a-b. It is only reached with held non-empty, so a lone
     * held fix is never tested.
     */
    private fun deviation(a: Fix, b: Fix): Double =
        if (held.isEmpty()) 0.0 else held.maxOf { crossTrack(a, b, it) }

    private companion object {
        private const val EARTH_RADIUS_M = 6_371_000.0

        private fun rad(d: Double) = d * PI / 180.0

        private fun crossTrackX(a: Fix, k: Double, b: Fix) =
            rad(b.lon - a.lon) * k * EARTH_RADIUS_M

        private fun crossTrackY(a: Fix, b: Fix) = rad(b.lat - a.lat) * EARTH_RADIUS_M

        /** Distance from [p] to the chord a-b, in metres, with the clamp that
         *  makes it a distance to the segment rather than the infinite line.
         *  Uses a local equirectangular projection about [a]'s latitude. */
        fun crossTrack(a: Fix, b: Fix, p: Fix): Double {
            // Shrinks longitude by latitude: at 60 degrees a degree of longitude spans half its
            // equatorial length.
            val k = cos(rad(a.lat))
            val bx = crossTrackX(a, k, b)
            val by = crossTrackY(a, b)
            val px = crossTrackX(a, k, p)
            val py = crossTrackY(a, p)
            // Zero when b coincides with a; then the distance is straight to a.
            val len2 = bx * bx + by * by
            if (len2 == 0.0) return sqrt(px * px + py * py)
            // The clamp measures points past either end to that endpoint. For example, with a at
            // 0, b 10 m east and p 15 m east, t is 1.5, clamped to 1, giving 5 m.
            val t = ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
            val dx = px - t * bx
            val dy = py - t * by
            return sqrt(dx * dx + dy * dy)
        }

        /** The total length of a fix sequence, in metres. */
        fun length(points: List<Fix>): Double {
            var sum = 0.0
            // Fewer than two points give 0.
            for (i in 1 until points.size) {
                val a = points[i - 1]
                val b = points[i]
                // Each pair is scaled at its own mid-latitude.
                val k = cos(rad((a.lat + b.lat) / 2.0))
                sum += sqrt(
                    (rad(b.lon - a.lon) * k * EARTH_RADIUS_M).let { it * it } +
                            (rad(b.lat - a.lat) * EARTH_RADIUS_M).let { it * it },
                )
            }
            return sum
        }
    }
}
