package my.jalvotix.shared.places

import kotlin.math.roundToInt
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.haversine
import my.jalvotix.shared.geo.pointAt
import my.jalvotix.shared.geo.project

/**
 * Pure stop rules for the stop planner: sampling the planned route,
 * ranking found stops with one recommendation, and dropping passed stops.
 */
object Stops {
    /** A stop must be at least this far ahead along the route (m). */
    const val MIN_AHEAD_M = 250.0

    /** A stop within this of the line is on the route (m). */
    const val ON_ROUTE_M = 300.0

    /** Shown stops along the route. */
    const val MAX_STOPS = 3

    /** At most this many sample points are searched. */
    const val SAMPLE_MAX = 6

    /** The recommended stop is preferably no farther ahead than this (m). */
    private const val RECOMMEND_WITHIN_M = 25000.0

    const val SAMPLE_EVERY_M = 15000.0

    /**
     * The out-and-back distance of 2·offset is scaled by this to estimate road distance.
     */
    private const val DETOUR_FACTOR = 1.5

    /** A stop counts as reached when it is within this of the user's live position (m). */
    const val REACHED_M = 70.0

    const val SEARCH_RADIUS_KM = 7.0

    /**
     * Add [stop] to [stops] along [line]: skip duplicates (<100 m), cap
     * at [MAX_STOPS], sort by along-route position. Returns null when the
     * list is already full.
     */
    fun addStop(stops: List<LatLon>, stop: LatLon, line: Line): List<LatLon>? {
        // The duplicate check runs before the size cap, so re-adding a nearby stop to a full list
        // returns the list unchanged rather than null.
        if (stops.any { haversine(it, stop) < 100.0 }) return stops
        if (stops.size >= MAX_STOPS) return null
        return (stops + stop).sortedBy { project(line, it, 0).distanceAlong }
    }

    /**
     * Given raw hits and the user's progress [along] the line, keep only
     * stops at least [MIN_AHEAD_M] ahead: on-route (offset ≤ [ON_ROUTE_M])
     * in along order, then near-route by smallest detour. Exactly one stop
     * is flagged as chosen: the first on-route stop within 25 km ahead,
     * else the first near-route one within 25 km, else the first of either
     * list. `detourM = round(2·offset·1.5)` is the extra road distance (m)
     * a stop at `offset` from the route costs; the detour time (s) follows
     * from it and the speed.
     */
    fun rank(hits: List<PlaceHit>, line: Line, along: Double, speedKmh: Double = 60.0): List<RankedStop> {
        val speed = if (speedKmh.isFinite()) speedKmh else 60.0
        // Speed is floored at 8 m/s (28.8 km/h) so slow or zero speeds don't inflate detour times;
        // 60 km/h gives about 16.7 m/s.
        val mps = Math.max(8.0, speed / 3.6)
        val seen = HashSet<String>()
        val onR = ArrayList<RankedStop>()
        val offR = ArrayList<RankedStop>()
        for (h in hits) {
            if (!(h.lat.isFinite() && h.lon.isFinite())) continue
            // Rounding to four decimals keys hits by a grid of about 11 m in latitude; only the
            // first hit in each cell is kept.
            if (!seen.add("${(h.lat * 10000).roundToInt()},${(h.lon * 10000).roundToInt()}")) continue
            val projection = project(line, LatLon(h.lat, h.lon), 0)
            val aheadM = projection.distanceAlong - along
            if (aheadM < MIN_AHEAD_M) continue
            val onRoute = projection.offset <= ON_ROUTE_M
            // For example, an offset of 400 m gives 400·2·1.5 = 1200 m, about 72 s at 60 km/h.
            val detourM = if (onRoute) 0 else (projection.offset * 2.0 * DETOUR_FACTOR).roundToInt()
            val stop = RankedStop(h, aheadM.roundToInt(), projection.offset.roundToInt(), detourM,
                (detourM / mps).roundToInt(), onRoute, false)
            if (onRoute) onR.add(stop) else offR.add(stop)
        }
        onR.sortBy { it.aheadM }
        offR.sortWith(compareBy<RankedStop>({ it.detourM }, { it.aheadM }))
        val chosen = onR.firstOrNull { it.aheadM <= RECOMMEND_WITHIN_M }
            ?: offR.firstOrNull { it.aheadM <= RECOMMEND_WITHIN_M }
            ?: onR.firstOrNull() ?: offR.firstOrNull()
        // Identity comparison flags only the chosen instance, even if another ranked stop holds
        // equal data.
        return (onR + offR).map { if (it === chosen) it.copy(recommended = true) else it }
    }

    /**
     * Sample points for stop searching: the current position, then points
     * every [SAMPLE_EVERY_M] toward the destination while they stay more
     * than 500 m before arrival, up to [SAMPLE_MAX] points. Trips with
     * between 500 m and 15 km left get a midpoint sample instead.
     */
    fun searchPoints(line: Line, along: Double): List<LatLon> {
        // Clamped to zero once progress passes the end of the line.
        val gap = Math.max(0.0, line.total - along)
        val points = arrayListOf<LatLon>()
        points.add(pointAt(line, along))                                     // the current position
        for (i in 1..5) {                                                    // then points toward the destination, every 15 km
            val a = along + i * SAMPLE_EVERY_M
            // The current position plus at most five spaced points keeps the total within
            // SAMPLE_MAX.
            if (a > line.total - 500) break
            points.add(pointAt(line, a))
        }
        // A gap under 15 km gets no spaced sample; add a single midpoint so
        // short trips are still searched.
        if (gap > 500 && points.size == 1 && gap < SAMPLE_EVERY_M) {
            points.add(pointAt(line, along + gap / 2))
        }
        return points
    }

    /**
     * Drop a planned stop once the driver has passed it: either by actual
     * proximity ([REACHED_M]) or, with a route, once its along-route
     * position is no longer ahead of [along].
     */
    fun stillAhead(stops: List<LatLon>, line: Line?, along: Double, here: LatLon?): List<LatLon> =
        stops.filter { s ->
            if (here != null && !(haversine(s, here) > REACHED_M)) return@filter false
            // The negated comparison also drops a stop whose projection is NaN.
            if (line != null && !(project(line, s, 0).distanceAlong > along)) return@filter false
            true
        }
}
