package my.jalvotix.shared.adas

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

/**
 * Tracker over the current frame's accepted things:
 *   * greedy best-fit matching within the same kind family;
 *   * majority-vote kind, votes decayed 0.8 per hit, the new kind credited 1.0;
 *   * unmatched tracks whose centre the [Cover] holds count a miss; tracks are dropped
 *     after 1.2 s unseen or more than 3 misses.
 * A track is reported once seen ≥2 times and then ≥2 of its last 3 frames hit (or it
 * has at most 2 misses).
 */
class ThingTracker {

    private var nextId = 1
    private val tracks = ArrayList<Track>()

    private fun family(kind: String): String = when (kind) {
        in Adas.VEHICLES -> "vehicle"; "pedestrian", "officer" -> "person"; else -> kind
    }

    /** Match gate: IoU, else centre within 0.6× the larger width/height AND size ratio > 0.5. */
    private fun fit(tr: Track, th: Thing): Double {
        val t = tr.thing
        val iou = iou(t, th)
        if (iou >= 0.2) return iou
        val ccx = abs((t.x + t.w / 2) - (th.x + th.w / 2))
        val ccy = abs((t.y + t.h / 2) - (th.y + th.h / 2))
        // The 0.02 width floor keeps the gate usable for tiny boxes and keeps ccx / lim finite.
        val lim = max(maxOf(t.w, th.w), 0.02)
        val ratio = minOf(t.w, th.w) / max(maxOf(t.w, th.w), 1e-6)
        if (ccx < lim * 0.6 && ccy < maxOf(t.h, th.h) * 0.6 && ratio > 0.5) {
            return 0.19 - (ccx / lim) * 0.1   // > 0 always so the zero-floor can't drop it
            //   ^ distance-scaled: nearer centre = closer to IoU floor. 0.19 keeps it
            //     below any real IoU hit.
        }
        return 0.0
    }

    private fun iou(a: Thing, b: Thing): Double {
        val ix = max(0.0, minOf(a.x + a.w, b.x + b.w) - maxOf(a.x, b.x))
        val iy = max(0.0, minOf(a.y + a.h, b.y + b.h) - maxOf(a.y, b.y))
        val inter = ix * iy
        val union = a.w * a.h + b.w * b.h - inter
        return if (union <= 0) 0.0 else inter / union
    }

    private fun mix(prev: Double?, now: Double, trust: Double) =
        if (prev == null) now else trust * now + (1 - trust) * prev

    private fun hit(tr: Track, th: Thing, t: Long) {
        // A newborn track's thing is still unset, so its first hit must not read it and takes the
        // detection unsmoothed.
        val wasFresh = tr.seenCount == 0
        tr.seenCount += 1
        tr.misses = 0
        tr.recent = (tr.recent shl 1) or 1
        tr.lastSeen = t
        // Decay then credit; the kind with the most votes wins (first one on ties).
        for (e in tr.votes.entries) e.setValue(e.value * 0.8)
        tr.votes[th.kind] = (tr.votes[th.kind] ?: 0.0) + 1.0
        // The map is never empty here because the current kind was just credited.
        val winner = tr.votes.maxByOrNull { it.value }!!.key
        // Smooth the position ON a hit frame.
        val last = if (wasFresh) null else tr.thing
        val nx = mix(last?.x, th.x, 0.65)
        val ny = mix(last?.y, th.y, 0.65)
        val nw = mix(last?.w, th.w, 0.5)
        val nh = mix(last?.h, th.h, 0.5)
        th.distance?.let { tr.filter.update(t, it, th.distSigma ?: 0.15) }
        tr.widths.add(Pair(t, ln(max(th.w, 0.0001))))
        // At least 2 width samples are always kept; older ones are dropped once they are more than
        // 1.1 s before now.
        while (tr.widths.size > 2 && t - tr.widths.first().first > 1100) tr.widths.removeAt(0)
        // Keep the last 3 per-frame TTCs for median smoothing.
        val inst = tr.estimateTimeToContact()
        // Infinity sorts last, so one missing estimate among three still leaves a finite median.
        tr.ttcRecent.add(inst ?: Double.POSITIVE_INFINITY)   // Infinity = no estimate this frame
        if (tr.ttcRecent.size > 3) tr.ttcRecent.removeAt(0)
        tr.thing = Thing(th.label, th.score, nx, ny, nw, nh, winner, th.bike,
            th.inferred, if (tr.filter.n > 0) tr.filter.d else null, null,
            th.navy, th.hivis, th.white)
    }

    fun reset() { tracks.clear() }

    /**
     * Ingest this frame's accepted things; returns confirmed tracks.
     * [cover]: decides whether an unmatched track counts a miss.
     */
    fun update(t: Long, things: List<Thing>, cover: Cover = Cover.ALL): List<Track> {
        // Drop long-lost tracks first.
        tracks.removeAll { t - it.lastSeen > 1200 || it.misses > 3 }

        // Greedy match: best-fit pairs first, both sides consumed.
        val pairs = ArrayList<Triple<Double, Track, Int>>()
        for (tr in tracks) for ((j, th) in things.withIndex()) {
            if (family(tr.thing.kind) != family(th.kind)) continue
            val s = fit(tr, th); if (s > 0) pairs.add(Triple(s, tr, j))
        }
        // Highest fit comes first, so each track and thing goes to its best remaining partner.
        pairs.sortByDescending { it.first }
        val matchedT = HashSet<Track>()
        val matchedTh = HashSet<Int>()
        for ((_, tr, j) in pairs) {
            // Each track and each thing is used at most once per frame.
            if (tr in matchedT || j in matchedTh) continue
            matchedT.add(tr); matchedTh.add(j)
            hit(tr, things[j], t)
        }
        // Unmatched things -> births.
        for ((j, th) in things.withIndex()) {
            if (j in matchedTh) continue
            val tr = Track(nextId++, t)
            hit(tr, th, t)
            tracks.add(tr)
        }
        // Unmatched tracks -> a miss when the cover holds their centre.
        for (tr in tracks) {
            // lastSeen == t also skips tracks born this frame.
            if (tr in matchedT || tr.lastSeen == t) continue
            val cx = tr.thing.x + tr.thing.w / 2
            val cy = tr.thing.y + tr.thing.h / 2
            // Outside the cover nothing changes, so the track keeps its recent hits and lingers
            // until the 1.2 s timeout.
            if (cover.holds(cx, cy)) { tr.recent = tr.recent shl 1; tr.misses += 1 }
        }
        return tracks.filter { it.confirmed }
    }
}
