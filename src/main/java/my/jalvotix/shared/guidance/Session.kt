package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.buildLine
import my.jalvotix.shared.geo.decodePolyline

/** Heading-divergence threshold, degrees. */
const val DIVERGE_DEGREES = 60.0

/** Opposite-direction heading-divergence threshold, degrees. */
const val OPPOSITE_DEGREES = 120.0

/** Max offset from the route line for a divergence match, metres. */
const val DIVERGE_OFFSET_METERS = 15.0

/** Max offset from the route line for an opposite-direction match, metres. */
const val OPPOSITE_OFFSET_METERS = 8.0

/** Offset from the route that counts as off-route, metres. */
const val OFF_ROUTE_METERS = 30.0

/** Consecutive off-route fixes required. */
const val OFF_ROUTE_FIXES = 3

/** Speed below which the heading check is skipped, metres per second. */
const val HEADING_CHECK_MPS = 4.0

/** Distance to the destination that counts as arrival, metres. */
const val ARRIVED_METERS = 30.0

/** Wall-clock arrival time (epoch millis) given [remainingSeconds] for the rest of the route
 *  and the current time [nowMillis]. */
fun arrivalTime(remainingSeconds: Double, nowMillis: Long): Long =
    nowMillis + (remainingSeconds * 1_000.0).toLong()

/** Build the guidance-ready [PreparedRoute] from a [RouteReply]: decode the polyline, build
 *  its cumulative-distance line, clamp each maneuver's vertex indices to the polyline (last
 *  valid index, n-1) and seed its cumulative distance from the line. */
fun prepareRoute(reply: RouteReply): PreparedRoute {
    val points = decodePolyline(reply.geometry, reply.geometryPrecision)
    val line = buildLine(points)
    // Clamping to this index keeps maneuver indices inside line.cumulative; e.g. with 5 points an
    // endIndex of 7 becomes 4.
    val lastIndex = points.size - 1
    val maneuvers = reply.maneuvers.map { reply ->
        val begin = reply.beginIndex.coerceAtMost(lastIndex)
        val end = reply.endIndex.coerceAtMost(lastIndex)
        // Cumulative distance is read at the begin vertex, so it marks where the maneuver starts
        // along the route.
        Maneuver(
            reply.type,
            reply.meters,
            reply.seconds,
            begin,
            end,
            reply.streetNames,
            reply.roundaboutExit,
            line.cumulative[begin],
            reply.transit?.let {
                TransitInfo(it.line, it.headsign, it.stops, it.from)
            },
            reply.lanes,
            reply.sign,
        )
    }
    // A missing total distance falls back to the decoded line's length; a missing duration becomes
    // 0.0 seconds.
    return PreparedRoute(
        line,
        maneuvers,
        reply.meters ?: line.total,
        reply.seconds ?: 0.0,
        reply.geometry,
    )
}
