package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.angleDifference
import my.jalvotix.shared.geo.bearing
import my.jalvotix.shared.geo.indexAt
import my.jalvotix.shared.geo.project

/**
 * The driving session: processes fixes in order, holds the rolling match hint, the off-route
 * rule, and the arrival rule.
 */
class NavSession(
    val route: PreparedRoute,
    /** Off-route distance floor (m). */
    private val offRouteMeters: Double = OFF_ROUTE_METERS,
    /** Consecutive far fixes required before the session reports off-route. */
    private val offRouteFixes: Int = OFF_ROUTE_FIXES,
    private val arrivedMeters: Double = ARRIVED_METERS,
) {
    private var hint = 0
    private var awayCount = 0
    private var arrived = false

    fun update(fix: Fix): GuidancePicture {
        val line = route.line
        val maneuvers = route.maneuvers

        val speed = fix.speed?.takeIf { it.isFinite() }
        // Heading is used only when it is finite and speed is at least 4.0. Otherwise it is
        // dropped from matching and from the heading check.
        val heading = fix.heading.takeIf {
            it != null && it.isFinite() && speed != null && speed >= HEADING_CHECK_MPS
        }
        val p = project(line, LatLon(fix.lat, fix.lon), hint, heading)
        // The matched index becomes the hint for the next fix, so fixes must be fed in order.
        hint = p.index

        val acc = fix.accuracy?.takeIf { it.isFinite() } ?: 0.0
        // Off-route uses the wider of the fixed floor and 1.5x reported accuracy. Heading
        // disagreement (>60 deg at >15 m off, or >120 deg at >8 m) counts as off the line
        // even when the accuracy looks good.
        val floor = maxOf(offRouteMeters, 1.5 * acc)
        val headingAgainst = if (heading == null) false else {
            val t = routeTurn(line, p.index, heading)
            p.offset > maxOf(DIVERGE_OFFSET_METERS, acc) && t > DIVERGE_DEGREES || p.offset > maxOf(OPPOSITE_OFFSET_METERS, acc) && t > OPPOSITE_DEGREES
        }
        val far = p.offset > floor || headingAgainst
        // A reset needs the fix within half the floor. With a 30 m floor, a fix between 15 and 30
        // m neither counts nor resets.
        val near = p.offset <= floor * 0.5 && !headingAgainst
        // accuracy worse than ~80 m: the fix is too vague to trust for off-route counting
        if (acc <= 80.0) {
            awayCount = when {
                far -> awayCount + 1
                near -> 0
                else -> awayCount // ambiguous band — hold
            }
        }

        val remainingMeters = maxOf(0.0, line.total - p.distanceAlong)
        val nearGoal = remainingMeters <= maxOf(arrivedMeters, acc)
        val parked = p.offset <= maxOf(arrivedMeters * 2, acc * 2)
        // Arrival latches and is never cleared here, and ARRIVED takes precedence over OFF_ROUTE.
        if (!arrived && nearGoal && parked) arrived = true

        // The 1 m margin counts a maneuver just reached as passed. With none ahead the last is
        // used. With no maneuvers, nextIndex is -1 and next is null.
        val nextIndex = maneuvers.indexOfFirst { it.at > p.distanceAlong + 1 }
            .let { if (it == -1) maneuvers.size - 1 else it }
        val prev = maxOf(0, nextIndex - 1)
        val next = maneuvers.getOrNull(nextIndex)

        return GuidancePicture(
            state = when {
                arrived -> DriveState.ARRIVED
                awayCount >= offRouteFixes -> DriveState.OFF_ROUTE
                else -> DriveState.NAVIGATING
            },
            distanceAlong = p.distanceAlong,
            offset = p.offset,
            remainingMeters = remainingMeters,
            remainingSeconds = remainingSeconds(p.distanceAlong, remainingMeters, prev),
            progress = if (line.total != 0.0) minOf(1.0, p.distanceAlong / line.total) else 1.0,
            currentIndex = prev,
            nextIndex = nextIndex,
            next = next,
            metersToNext = next?.let { maxOf(0.0, it.at - p.distanceAlong) } ?: remainingMeters,
            lineIndex = indexAt(line, p.distanceAlong),
        )
    }

    /** Remaining seconds: the remainder of the current maneuver (by distance fraction) plus
     *  the route's own reported seconds for every later maneuver. */
    private fun remainingSeconds(along: Double, remainingMeters: Double, prev: Int): Double {
        val maneuvers = route.maneuvers
        if (maneuvers.isEmpty()) {
            if (route.meters > 0.0) return route.seconds * remainingMeters / route.meters
            return 0.0
        }
        val m = maneuvers[prev]
        val nextAt = maneuvers.getOrNull(prev + 1)?.at ?: route.line.total
        // The 1 m floor keeps coincident maneuvers from dividing by zero.
        val span = maxOf(1.0, nextAt - m.at)
        // Example: maneuver at 100 m, next at 300 m, along 150 m gives span 200 and leg 0.75.
        val leg = maxOf(0.0, minOf(1.0, 1.0 - (along - m.at) / span))
        var rest = 0.0
        for (i in prev + 1 until maneuvers.size) rest += maneuvers[i].seconds
        return m.seconds * leg + rest
    }

    /** Turn (degrees) from the heading to the route's own direction of travel along the
     *  segment starting at the given line vertex. */
    private fun routeTurn(line: Line, segment: Int, heading: Double): Double {
        val a = line.points.getOrNull(segment) ?: return 0.0
        val b = line.points.getOrNull(segment + 1) ?: return 0.0
        if (a.lat == b.lat && a.lon == b.lon) return 0.0
        return angleDifference(heading, bearing(a, b))
    }
}
