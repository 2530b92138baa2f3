package my.jalvotix.shared.adas

/**
 * Per-track state over time (one per road user).
 */
class Track(val id: Int, born: Long) {
    lateinit var thing: Thing
        internal set
    internal var seenCount = 0
    internal var misses = 0
    /**
     * It shifts only on a hit or a covered miss, never on frames outside the cover.
     */
    internal var recent = 0          // bitmask of recent frames, bit0 = current frame
    internal val filter = DistanceFilter()
    internal var lastSeen = born
    /** Decayed kind votes from the hits so far. */
    internal val votes = HashMap<String, Double>()
    internal val widths = ArrayList<Pair<Long, Double>>()   // (time, ln width) samples
    internal val ttcRecent = ArrayList<Double>()   // last 3 instantaneous TTCs

    /**
     * misses resets on every hit, so up to 2 covered misses keep a track reported even below 2 of
     * 3.
     */
    val confirmed: Boolean get() = seenCount >= 2 && (hitsOfThree >= 2 || misses <= 2)
    // A track seen only once is never confirmed.

    val hitsOfThree: Int get() = (recent and 0b111).countOneBits()

    /** Least-squares slope of ln(w) over time; time to contact from the growth rate,
     *  clamped to 0.2..30 s. */
    private fun growthTau(): Double? {
        // At least 5 samples spanning 0.6 s or more are needed before a slope is fitted.
        if (widths.size < 5 || (widths.last().first - widths.first().first) / 1000.0 < 0.6) return null
        val t0 = widths[0].first
        var n = 0.0; var st = 0.0; var sy = 0.0; var stt = 0.0; var sty = 0.0
        for ((ts, lnw) in widths) {
            val tt = (ts - t0) / 1000.0
            n += 1; st += tt; sy += lnw; stt += tt * tt; sty += tt * lnw
        }
        val den = n * stt - st * st
        if (den <= 1e-9) return null
        val k = (n * sty - st * sy) / den
        if (k <= 0.05) return null
        val now = (widths.last().first - t0) / 1000.0
        // 1/k is tau at the mean sample time, so the time elapsed since then is subtracted. For
        // example, k = 0.5/s, mean 0.4 s and now 0.8 s gives 2.0 − 0.4 = 1.6 s.
        return (1.0 / k - (now - st / n)).coerceIn(0.2, 30.0)
    }

    /** Inst TTC: growth-based tau when it converges, else d/v from the filter. */
    internal fun estimateTimeToContact(): Double? =
        growthTau() ?: if (closing > 0.8) filter.d / closing else null

    /**
     * This needs 4 filter updates and is positive only when the filter's v is negative.
     */
    val closing: Double get() = if (filter.n >= 4) -filter.v else 0.0

    /** Median of the last 3 TTCs (null until 3 samples, or when not finite). */
    fun timeToContact(): Double? =
        if (ttcRecent.size < 3) null
        else ttcRecent.sorted()[1].takeIf { it.isFinite() }
}
