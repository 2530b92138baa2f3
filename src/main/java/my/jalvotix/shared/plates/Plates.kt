package my.jalvotix.shared.plates

/**
 * Turns noisy per-frame OCR into stable plates.
 *
 * OCR is unreliable per frame, so each vehicle is TRACKED across frames and its plate is VOTED.
 *
 * Never asserts certainty — only produces candidates + a confidence score.
 */
object Plates {

    // ---- character model ----------------------------------------------------------------

    // Look-alike substitutions used when a slot must hold a digit / a letter.
    private val TO_DIGIT = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8', 'T' to '7')
    private val TO_LETTER = mapOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '6' to 'G', '8' to 'B')
    private const val NOT_IN_PREFIX = "IO" // a digit in the letter prefix is never turned into one of these

    private val STANDARD = Regex("^([A-Z]{1,3})(\\d{1,4})([A-Z]?)$")

    // Fingerprint key: collapse look-alike characters so the same plate read two ways gets one key.
    // Characters without a look-alike (e.g. H vs N, X vs Y) stay distinct.
    private val KEY = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8')

    /** Canonical form: collapse look-alike pairs (strict fuzzy key, for dedupe). */
    fun looksLike(plate: String): String = clean(plate).map { KEY[it] ?: it }.joinToString("")

    /** "B4404G" -> "B 4404 G"; leaves non-standard plates as-is. */
    fun pretty(plate: String): String {
        val c = clean(plate)
        val m = STANDARD.matchEntire(c) ?: return c
        // Drops the whole-match group and an empty suffix: "B4404" becomes "B 4404".
        return m.groupValues.drop(1).filter(String::isNotEmpty).joinToString(" ")
    }

    fun clean(text: String?): String =
        (text ?: "").uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    // ---- candidate fix-up (best-guess, standard-biased) ---------------------------------

    fun canonical(text: String?): Canonical? {
        val c = clean(text)
        if (c.length < 2 || c.length > 8) return null
        if (c.none { it in 'A'..'Z' }) return null            // no letter -> can't be a plate
        if (c.none { it in '0'..'9' }) return null            // no digit  -> can't be a plate
        var best: Canonical? = null
        for (pLen in 1..3) {
            for (dLen in 1..4) {
                for (sLen in 0..1) {
                    if (pLen + dLen + sLen != c.length) continue
                    val sb = StringBuilder()
                    // each look-alike substitution costs 1, an impossible slot costs 9
                    var cost = 0
                    // Example: "B44O4G" with layout 1+4+1 keeps B and G, turns O into 0 at cost 1,
                    // giving "B4404G".
                    c.forEachIndexed { i, ch ->
                        val isLetterSlot = i < pLen || (sLen == 1 && i == c.length - 1)
                        val isLetter = ch in 'A'..'Z'
                        if (isLetterSlot) {
                            val mapped = TO_LETTER[ch]
                            when {
                                isLetter -> sb.append(ch)
                                mapped == null || (i < pLen && mapped in NOT_IN_PREFIX) -> { cost += 9; sb.append(ch) }
                                else -> { sb.append(mapped); cost++ }
                            }
                        } else {
                            if (!isLetter) {
                                sb.append(ch)
                            } else {
                                val mapped = TO_DIGIT[ch]
                                if (mapped == null) { cost += 9; sb.append(ch) } else { sb.append(mapped); cost++ }
                            }
                        }
                    }
                    // Any layout with an impossible slot is excluded; on equal cost the first
                    // layout tried wins (shorter prefix, then fewer digits, then no suffix).
                    if (cost < 9 && (best == null || cost < best!!.cost))
                        best = Canonical(sb.toString(), true, cost)
                }
            }
        }
        // only accept a rewrite that actually fits the standard, else fall back to "as read"
        if (best != null && best!!.cost <= 2 && STANDARD.matches(best!!.plate)) return best
        // Text that already fits the standard always gets a cost-0 layout above, so this fallback
        // only covers text no layout fits within cost 2.
        return Canonical(c, false, 0)
    }

    fun valid(plate: String): Boolean {
        val c = clean(plate)
        return c.length in 2..10 && c.any { it in 'A'..'Z' } && c.any { it in '0'..'9' }
    }

    // ---- single-frame belief ------------------------------------------------------------

    /** A near-zero belief for garbage text is fine; callers gate on score. */
    fun believe(reading: Reading): Belief? {
        val canon = canonical(reading.text) ?: return null
        // A missing, NaN or infinite confidence counts as 0.5; others are clamped to 0..1.
        val base = reading.conf?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.5
        val stdF = if (canon.standard) 1.0 else 0.55
        val fixF = when (canon.cost) { 0 -> 1.0; 1 -> 0.85; else -> 0.7 }
        // Example: conf 0.9, standard, one substitution gives 0.9 × 1.0 × 0.85 = 0.765; a
        // non-standard read with no conf gives 0.5 × 0.55 = 0.275.
        return Belief(canon.plate, canon.standard, base * stdF * fixF)
    }

    // ---- multi-frame voting -------------------------------------------------------------

    class Read(val plate: String, var score: Double, var count: Int)

    class Voted(val plate: String, val standard: Boolean, val count: Int, val share: Double, val score: Double)

    /**
     * Collapse a vehicle's accumulated reads to one stable plate.
     *  1) take the top-scoring candidate; 2) consolidate same-length reads differing from it in at most
     *     one position (OCR variants of the same plate); 3) per-position weighted vote across them.
     */
    private fun vote(reads: Collection<Read>): Voted? {
        val ranked = reads.sortedByDescending { it.score }
        val top = ranked.firstOrNull() ?: return null
        /**
         * The top read always passes its own filter (0 differences), so the vote below always has
         * at least one read per position.
         */
        val consolidated = ranked.filter { it.plate.length == top.plate.length &&
            it.plate.indices.count { i -> it.plate[i] != top.plate[i] } <= 1 }

        val sb = StringBuilder()
        top.plate.indices.forEach { i ->
            val w = LinkedHashMap<Char, Double>()
            consolidated.forEach { r -> w[r.plate[i]] = (w[r.plate[i]] ?: 0.0) + r.score }
            // On a tie the character first inserted wins, which comes from the highest-scoring
            // read because consolidated keeps ranked order.
            sb.append(w.maxByOrNull { it.value }!!.key)
        }
        /**
         * Reads of other lengths or with two or more differences still count here, which lowers
         * share. Example: top 1.2, a one-off variant 0.3, a different-length read 0.5 gives share
         * 1.5 / 2.0 = 0.75.
         */
        val totalScore = ranked.sumOf { it.score }
        val agreeing = consolidated.sumOf { it.score }
        val fused = sb.toString()
        return Voted(
            plate = fused,
            standard = STANDARD.matches(fused),
            count = consolidated.sumOf { it.count },
            share = if (totalScore > 0) agreeing / totalScore else 0.0,
            score = agreeing
        )
    }

    // ---- tracker: plate-over-time across frames + model detections ----------------------

    class Box(val x: Double, val y: Double, val w: Double, val h: Double)

    /** Associates detections frame-to-frame by IoU and accumulates each vehicle's plate reads.
     *  Tunables are constructor args. */
    class Tracker(
        private val maxGapMs: Long = 2000,   // a vehicle off-screen this long may start a new track
        private val maxTracks: Int = 30,     // hard cap (evicts oldest) so the live list can't grow unbounded
        private val minIou: Double = 0.25,
    ) {
        class Track(val id: Int, val label: String, var box: Box, var lastT: Long) {
            val reads = LinkedHashMap<String, Read>()
            var lastPlate: String? = null
            var confidentSent = false
        }

        private val tracks = ArrayList<Track>()
        private var nextId = 1

        fun feed(t: Long, vehicles: List<PlateVehicle>): List<PlateEvent> {
            val events = ArrayList<PlateEvent>()
            for (pv in vehicles) {
                if (pv.readings.isEmpty()) continue          // no plate read -> skipped
                val beliefs = pv.readings.mapNotNull { believe(it) }
                    .filter { it.score >= 0.15 }             // drop garbage reads before they vote
                if (beliefs.isEmpty()) continue
                val box = Box(pv.x, pv.y, pv.w, pv.h)
                // Starts at the constructor's minimum and then holds the best IoU so far, so the
                // loop keeps the best-overlapping candidate; with `>=`, a later track with an
                // equal IoU replaces an earlier one.
                var bestIou = minIou
                var tr: Track? = null
                for (cand in tracks) {
                    if (cand.label != pv.label) continue
                    // Times must share the unit of maxGapMs; a t earlier than lastT gives a
                    // negative gap and never skips.
                    if (t - cand.lastT > maxGapMs) continue
                    val u = iou(cand.box, box)
                    if (u >= bestIou) { bestIou = u; tr = cand }
                }
                if (tr == null) {
                    tr = Track(nextId++, pv.label, box, t)
                    tracks.add(tr)
                    // Removes the earliest-created track even if it was seen this frame, because
                    // tracks only ever append.
                    if (tracks.size > maxTracks) tracks.removeAt(0)   // hard cap: evict oldest
                }
                tr.box = box; tr.lastT = t
                for (b in beliefs) {
                    val r = tr.reads.getOrPut(b.plate) { Read(b.plate, 0.0, 0) }
                    r.score += b.score; r.count += 1
                }
                val v = vote(tr.reads.values)
                // An event fires whenever the fused plate changes; otherwise only the first time
                // the vote becomes confident.
                if (v != null && v.plate != tr.lastPlate) {
                    tr.lastPlate = v.plate
                    events.add(PlateEvent(tr.id, tr.label, v.plate, v.standard, v.count, v.share,
                        confident = v.count >= 2 && v.share >= 0.6))
                } else if (v != null && !tr.confidentSent && v.count >= 2 && v.share >= 0.6) {
                    events.add(PlateEvent(tr.id, tr.label, v.plate, v.standard, v.count, v.share, confident = true))
                }
                // Set after any confident vote, including one already reported as part of a plate
                // change, so no duplicate confident event follows.
                if (v != null && v.count >= 2 && v.share >= 0.6) tr.confidentSent = true
            }
            return events
        }

        /**
         * nextId is kept, so ids stay unique after a clear.
         */
        fun clear() { tracks.clear() }

        /** Number of currently-tracked vehicles. */
        val trackCount: Int get() = tracks.size

        /** Voted plates of tracks seen within [withinMs] of [now], newest-seen first. */
        fun recent(now: Long, withinMs: Long = 120_000): List<PlateSeen> =
            tracks.filter { now - it.lastT <= withinMs }
                .mapNotNull { tr -> vote(tr.reads.values)?.let { Triple(tr, it, tr.lastT) } }
                .sortedByDescending { it.third }
                .map { (tr, v, lastT) -> PlateSeen(v.plate, v.standard, v.count, v.score, tr.label, lastT) }

        /**
         * Example: two 10×10 boxes offset 5 in x overlap 50 of a 150 union, IoU 0.33, enough for
         * the default 0.25.
         */
        private fun iou(a: Box, b: Box): Double {
            val x1 = maxOf(a.x, b.x); val y1 = maxOf(a.y, b.y)
            val x2 = minOf(a.x + a.w, b.x + b.w); val y2 = minOf(a.y + a.h, b.y + b.h)
            val inter = maxOf(0.0, x2 - x1) * maxOf(0.0, y2 - y1)
            val union = a.w * a.h + b.w * b.h - inter
            // Zero-area boxes give 0 rather than NaN.
            return if (union > 0) inter / union else 0.0
        }
    }

    // ---- line fusion ---------------------------------------------------------------------

    /** Standard plates found in a set of OCR lines, keeping the best score per plate, highest first. */
    fun fromLines(lines: List<Reading>, limit: Int = 6): List<PlateSuggestion> {
        val out = LinkedHashMap<String, PlateSuggestion>()
        for (r in lines) {
            val b = believe(r) ?: continue
            if (!b.standard) continue                                  // standard plate or nothing
            val cur = out[b.plate]
            if (cur == null || b.score > cur.score)
                out[b.plate] = PlateSuggestion(b.plate, true, b.score, "still")
        }
        return out.values.sortedByDescending { it.score }.take(limit)
    }

    // ---- fusion: live (tracker) + stills ------------------------------------------------

    /** Rank candidates by fusing the live tracker and still-image suggestions.
     *  A plate found by both gets both scores added. */
    fun suggestions(live: List<PlateSeen>, fromStills: List<PlateSuggestion>, limit: Int = 5): List<PlateSuggestion> {
        val m = LinkedHashMap<String, PlateSuggestion>()
        for (l in live) {
            // Live scores are sums over many frames and are not capped at 1; tracks with two or
            // more agreeing reads get a 1.5× boost.
            val s = l.score * (if (l.count >= 2) 1.5 else 1.0)
            m[l.plate] = PlateSuggestion(l.plate, l.standard, s, "live")
        }
        for (s in fromStills) {
            val e = m[s.plate]
            // A plate seen both live and in stills gets both scores added, so it outranks either
            // alone.
            m[s.plate] = if (e != null) e.copy(score = e.score + s.score, source = "both")
                         else s.copy(source = "still")
        }
        return m.values.sortedByDescending { it.score }.take(limit)
    }
}
