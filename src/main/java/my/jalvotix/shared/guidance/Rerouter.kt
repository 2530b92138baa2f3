package my.jalvotix.shared.guidance

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.net.RouteOptions
import my.jalvotix.shared.net.RouteSource
import my.jalvotix.shared.net.RouteUnavailable

/**
 * Ask the router for a new route after leaving the current one.
 *
 * The start is moved ahead along the current heading, and two requests go out
 * from there in parallel: one facing the way you are going, one without a
 * heading. [chooseReroute] decides which of the two to follow.
 *
 * If the chosen route turns round soon, the question is asked again from
 * points further ahead until one is usable; failing that, the other reply is
 * used when it is usable, else the chosen one.
 *
 * Throws [RouteUnavailable] when neither request produced a route.
 */
suspend fun findNewRoute(
    source: RouteSource,
    fix: Fix,
    destination: LatLon,
    profile: String = "car",
    options: RouteOptions = RouteOptions(),
): RerouteResult = coroutineScope {
    // With no heading there is no request facing ahead and no retry from further along; only the
    // request without a heading is made.
    val heading = headingOf(fix, minSpeed = REROUTE_MIN_SPEED_MPS)
    val start = advance(fix, heading?.toDouble()) ?: fix
    val from = LatLon(start.lat, start.lon)

    suspend fun ask(heading: Int?): RerouteResult? = try {
        // One route per request, since only the reply's own route is compared.
        val raw = source.route(from, destination, heading, profile, options.copy(alternatives = 0))
        RerouteResult(raw, parseRouteReply(raw))
    } catch (e: RouteUnavailable) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /** A route we would set off down, as opposed to one turning this way only if you lost the road. */
    fun usable(result: RerouteResult?): Boolean =
        result != null &&
            !turnsRoundSoon(result.reply, IMMEDIATE_UTURN_METERS) &&
            whyNot(result.reply, plain = null, destination = destination).let { it == null || it == RejectReason.UTURN || it == RejectReason.DETOUR }

    // Started up front, so it is answered while the request without a heading
    // is still being asked.
    val aheadAsk = async {
        heading?.let { ask(it) }
    }

    // Only the request without a heading keeps its refusal; ask() turns failures into null.
    var refusal: RouteUnavailable? = null
    val plain = try {
        val raw = source.route(
            from, destination, heading = null, profile,
            options.copy(alternatives = 0),
        )
        RerouteResult(raw, parseRouteReply(raw))
    } catch (e: RouteUnavailable) {
        refusal = e
        null
    } catch (e: IllegalArgumentException) {
        // No parseable route.
        null
    }
    val ahead = aheadAsk.await()

    val chosen = if (chooseReroute(ahead?.reply, plain?.reply, destination) == RerouteChoice.AHEAD) ahead else plain

    // The reply facing ahead stands in for a missing plain one; throws only when neither request
    // produced a route: the heading-less refusal, else a generic one.
    val best = chosen ?: ahead ?: throw refusal ?: RouteUnavailable("route.failed")

    // If what came back turns round straight away, ask again from points
    // further along the heading until one is usable, or the points run out.
    if (heading == null || !turnsRoundSoon(best.reply, IMMEDIATE_UTURN_METERS)) {
        // Kept as is when nothing turns round within 500.0, or there is no heading to move along.
        return@coroutineScope best
    }

    var driving: RerouteResult? = null
    // Steps 1 and 2 give points 350.0 and 700.0 ahead of the fix itself, not the advanced start.
    for (step in 1..LOOK_AHEAD_TRIES) {
        val far = pointAhead(fix, heading.toDouble(), step * LOOK_AHEAD_METERS)
        val alt = try {
            val raw = source.route(
                LatLon(far.lat, far.lon), destination, heading, profile,
                options.copy(alternatives = 0),
            )
            RerouteResult(raw, parseRouteReply(raw))
        } catch (e: RouteUnavailable) {
            null
        } catch (e: IllegalArgumentException) {
            null  // didn't reply with a route; this point doesn't help, but a further one may
        }
        if (usable(alt)) {
            driving = alt
            break
        }
    }

    // The reply that was not chosen.
    val other = if (best !== ahead) ahead else plain
    // Order: a usable retry, then the usable unchosen reply, then the chosen one.
    driving ?: if (usable(other)) other!! else best
}

const val REROUTE_COOLDOWN_MS = 10_000L
