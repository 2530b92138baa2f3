/*
 * Turns per-frame lane-line detections into a smoothed lane position for one frame sequence. Each
 * update blends new left and right lines into the remembered ones and measures lane centre and
 * width at the row 90% down the frame. If a line is missing, it uses one line plus the remembered
 * width, or repeats the last result for up to six missed frames. A 900 ms history of offsets gives
 * the drift rate behind the crossing time.
 */
package my.jalvotix.shared.adas

import kotlin.math.abs

private data class Sample<A, B>(val x: A, val y: B)

/** Stateful lane tracker — instantiate one, call [update] per raw frame to get a
 *  smoothed [LaneState]. Carries the EMA + grace-frame memory between frames. */
class LaneTracker {
    private var left: LaneLine? = null
    private var right: LaneLine? = null
    private var width: Double? = null
    /**
     * Frames since each side was last detected; 99 makes a fresh tracker treat both sides as long
     * missing.
     */
    private var missL = 99
    private var missR = 99
    private var hist = mutableListOf<Sample<Long, Double>>()
    /**
     * Last centre and width in pixels, replayed during grace frames.
     */
    private var last: Sample<Double, Double>? = null
    /**
     * Recent frames with any detection, clamped to 0..10; confidence reaches full weight at 3.
     */
    private var seen = 0
    var vanishRow: Double? = null
        private set

    fun reset() { left = null; right = null; width = null; missL = 99; missR = 99; hist = mutableListOf(); seen = 0; last = null }

    fun update(luma: Luma, t: Long, exclude: List<Thing> = emptyList()): LaneState? {
        val raw = Adas.detectLanes(luma, exclude)
        vanishRow = raw.vanishY
        val w = luma.w; val h = luma.h
        if (raw.left != null) { left = mix(left, raw.left); missL = 0 } else missL++
        if (raw.right != null) { right = mix(right, raw.right); missR = 0 } else missR++

        val yNear = h * 0.9
        var cx: Double? = null; var wd: Double? = width
        var fresh = false
        val L = left; val R = right; val wRaw = raw.width
        if (raw.left != null && raw.right != null && wRaw != null) {
            val a = at(yNear, L!!); val b = at(yNear, R!!)
            cx = (a + b) / 2; wd = b - a; fresh = true
            // The stored width is an EMA weighted 80% old, but this frame's offset uses the raw
            // measured width.
            width = width?.let { (it * 0.8 + (b - a) * 0.2) } ?: wd
        } else if (width != null && raw.left != null && raw.right == null) {
            cx = at(yNear, L!!) + width!! / 2
        } else if (width != null && raw.right != null && raw.left == null) {
            cx = at(yNear, R!!) - width!! / 2
        } else if (last != null && minOf(missL, missR) <= 6) {
            cx = last!!.x; wd = last!!.y        // grace frame: hold last known-good
        } else {
            hist = mutableListOf(); last = null; left = null; right = null
            seen = maxOf(0, seen - 1)
            return null
        }
        val c = cx!!; val wv = wd!!
        last = Sample(c, wv)
        val found = raw.left != null || raw.right != null
        if (found) seen = minOf(10, seen + 1)
        // Offset in lane widths, positive when the lane centre lies left of the image centre; e.g.
        // w=640, c=300, wv=400 gives 0.05.
        val offset = (w / 2.0 - c) / wv
        if (found) hist.add(Sample(t, offset))

        val cut = 900L
        val cl = ArrayList<Sample<Long, Double>>()
        for (s in hist) if (t - s.x <= cut) cl.add(s)
        hist = ArrayList(cl)
        var drift = 0.0
        if (hist.size >= 4) {
            val first = hist.first(); val latest = hist.last()
            val dt = (latest.x - first.x) / 1000.0
            // Rate of growth of |offset| per second, negative while moving back toward the centre.
            if (dt > 0.3) drift = (abs(latest.y) - abs(first.y)) / dt
        }
        val margin = 0.5 - abs(offset)
        // Margin is the distance to the lane edge in lane widths; e.g. offset 0.3 and drift 0.1/s
        // give margin 0.2 and tlc 2 s.
        val tlc = if (drift > 0.03) margin / drift else Double.POSITIVE_INFINITY
        // E.g. seen=2 with one side only: 2/3 × 0.7 ≈ 0.47.
        val confidence = minOf(1.0, (seen / 3.0) * (if (fresh) 1.0 else 0.7) * (if (found) 1.0 else 0.6))
        val steer = if (abs(offset) > 0.15) (if (offset > 0) "left" else "right") else null
        return LaneState(offset, wv / w, c / w, confidence, tlc, margin, steer, line(h, w, yNear, left), line(h, w, yNear, right))
    }

    companion object {
        private fun at(y: Double, l: LaneLine): Double = l.a * y + l.b
        private fun mix(old: LaneLine?, new: LaneLine): LaneLine = if (old != null)
            /**
             * Weights the previous slope and intercept at 45% and the new ones at 55%; lines are x
             * = a·y + b in pixels.
             */
            LaneLine(0.45 * old.a + 0.55 * new.a, 0.45 * old.b + 0.55 * new.b, new.n)
        else new

        /**
         * Converts a line to frame fractions between 55% and 90% of the height.
         */
        private fun line(h: Int, w: Int, yNear: Double, L: LaneLine?): Segment2? {
            if (L == null) return null
            val x0 = (L.a * h * 0.55 + L.b) / w
            val x1 = at(yNear, L) / w
            return Segment2(x0, 0.55, x1, 0.9)
        }
    }
}
