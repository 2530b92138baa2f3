package my.jalvotix.shared.adas

// Tells whether the camera picture can be used.
// The picture is judged "dark" or "poor" from the brightness of the road area.
// A bad verdict only pauses after four seconds of bad pictures, and it is only
// cleared after two seconds of good ones.
// At speed, the smoothed vanishing row is compared with the calibrated horizon.
// A lasting gap means the camera has "moved".
class ViewCheck {
    private var vanish = 0.0
    private var vanishN = 0
    private var badSince: Long? = null
    private var goodSince: Long? = null
    private var paused: String? = null
    private var moved = false

    // Mean and spread of every other pixel in the rows from 35% to 95% of the height.
    fun judge(luma: Luma): String? {
        val r0 = (luma.h * 0.35).toInt(); val r1 = (luma.h * 0.95).toInt()
        var n = 0; var s = 0.0; var s2 = 0.0
        for (y in r0 until r1) { val i = y * luma.w; for (x in 0 until luma.w step 2) { val v = luma.at(i + x).toDouble(); s += v; s2 += v * v; n++ } }
        if (n == 0) return null
        val mn = s / n
        val sd = kotlin.math.sqrt(maxOf(0.0, s2 / n - mn * mn))
        return when { mn < 22.0 && sd < 16.0 -> "dark"; sd < 8.0 -> "poor"; else -> null }
    }

    /**
     * The old vanish value is kept, but the zero count makes the next sample reseed it.
     */
    fun reset() { vanishN = 0; badSince = null; goodSince = null; paused = null; moved = false }

    fun update(t: Long, luma: Luma, vanishRow: Double?, horizon: Double?, speedKmh: Double): String? {
        val pic = judge(luma)
        if (pic != null) {
            goodSince = null
            val s = badSince ?: t.also { badSince = it }
            if (t - s >= 4_000) paused = pic
        } else {
            badSince = null
            val s = goodSince ?: t.also { goodSince = it }
            if (t - s >= 2_000) paused = null
        }
        // While paused, the vanishing average is not fed and the last "moved" verdict is held.
        paused?.let { return it }

        if (vanishRow != null && horizon != null && speedKmh >= 40.0) {
            // The first sample seeds the average. After that each new row weighs only 3%, so the
            // average takes dozens of samples at speed to follow a real shift.
            vanish = if (vanishN == 0) vanishRow else vanish * 0.97 + vanishRow * 0.03
            vanishN++
            val d = kotlin.math.abs(vanish - horizon)
            // Nothing is decided before 60 samples. A gap between 0.05 and 0.10 keeps the last
            // verdict, so a gap hovering near one bound does not flip it back and forth.
            if (vanishN >= 60) when {
                d > 0.10 -> moved = true
                d < 0.05 -> moved = false
            }
        }
        return if (moved) "moved" else null
    }
}
