/*
 * Decides whether a route requested from a point ahead of the vehicle should replace a plain
 * reroute, and supplies the geometry for such requests. headingOf turns a fix, or its movement
 * since the previous fix, into a whole-degree heading. pointAhead and advance move a fix along a
 * heading using a flat-earth step. whyNot checks an ahead reply against the destination, early
 * U-turns and detour limits, and chooseReroute turns that verdict into a choice between the two
 * routes. chooseReroute can still keep a rejected ahead route when the plain route also turns
 * round soon.
 */
package my.jalvotix.shared.guidance

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.bearing
import my.jalvotix.shared.geo.haversine

const val REACHES_METERS = 250.0

const val UTURN_WITHIN_METERS = 600.0

const val DETOUR_FACTOR = 1.6

const val DETOUR_SECONDS = 180.0

const val DETOUR_METERS = 1500.0

const val MIN_SPEED_MPS = 3.0

const val LOOK_AHEAD_METERS = 350.0

const val LOOK_AHEAD_TRIES = 2

const val IMMEDIATE_UTURN_METERS = 500.0

private const val UTURN_LEFT = 13

private const val UTURN_RIGHT = 12

const val REROUTE_MIN_SPEED_MPS = 1.0

// Approximate metres per degree of latitude.
private const val METERS_PER_DEG_LAT = 111195.0

fun headingOf(
    fix: Fix?,
    previous: Fix? = null,
    minSpeed: Double = MIN_SPEED_MPS,
): Int? {
    if (fix == null) { return null }
    val speed = fix.speed
    // Below minSpeed (3 m/s by default) no heading is trusted, but a missing or non-finite speed
    // still passes this check.
    if (speed != null && speed.isFinite() && speed < minSpeed) { return null }
    val fromFix = fix.heading?.takeIf { it.isFinite() }
    // Falls back to the bearing between the two fixes when they are far enough apart.
    val fromMotion = if (fromFix == null && previous != null) {
        val from = LatLon(previous.lat, previous.lon)
        val to = LatLon(fix.lat, fix.lon)
        if (haversine(from, to) > 8.0) bearing(from, to) else null
    } else { null }
    val heading = fromFix ?: fromMotion ?: return null
    // Wraps any angle into 0..360 and rounds half up. For example, -0.4 becomes 359.6, then 360,
    // which the final % 360 folds to 0.
    return floor(((heading % 360.0) + 360.0) % 360.0 + 0.5).toInt() % 360
}

fun pointAhead(
    fix: Fix,
    headingDeg: Double,
    metres: Double,
): Fix {
    val rad = headingDeg * PI / 180.0
    // Latitude moves by the northward share of metres per degree, while the longitude scale
    // shrinks with the cosine of latitude.
    val lat = fix.lat + cos(rad) * metres / METERS_PER_DEG_LAT
    val lon = fix.lon + sin(rad) * metres /
        (cos(fix.lat * PI / 180.0) * METERS_PER_DEG_LAT)
    return fix.copy(lat = lat, lon = lon)
}

/**
 * A reply that prepareRoute rejects with IllegalArgumentException counts as not turning round.
 */
fun turnsRoundSoon(reply: RouteReply, within: Double = UTURN_WITHIN_METERS): Boolean = try {
    val maneuvers = prepareRoute(reply).maneuvers
    maneuvers.any { (it.type == UTURN_RIGHT || it.type == UTURN_LEFT) && it.at <= within }
} catch (_: IllegalArgumentException) {
    false
}

fun whyNot(
    ahead: RouteReply?,
    plain: RouteReply?,
    destination: LatLon,
): RejectReason? {
    if (ahead == null) { return RejectReason.NONE }
    val route = try {
        prepareRoute(ahead)
    } catch (_: IllegalArgumentException) {
        return RejectReason.UNREADABLE
    }
    val end = route.line.points.lastOrNull()
    // The ahead route must end within 250 m of the destination, and a route with no points fails
    // this check.
    if (end == null || haversine(end, destination) > REACHES_METERS) {
        return RejectReason.ELSEWHERE
    }
    if (route.maneuvers.any { (it.type == UTURN_RIGHT || it.type == UTURN_LEFT) && it.at <= UTURN_WITHIN_METERS }) {
        return RejectReason.UTURN
    }
    // Missing times and lengths count as 0, and without a plain reply no detour is reported. With
    // a plain time of 600 s, the ahead route may take up to 600*1.6+180 = 1140 s.
    val aheadSec = ahead.seconds ?: 0.0
    val aheadMet = ahead.meters ?: 0.0
    val plainSec = plain?.seconds ?: 0.0
    val plainMet = plain?.meters ?: 0.0
    val detourOver =
        aheadSec > plainSec * DETOUR_FACTOR + DETOUR_SECONDS ||
            aheadMet > plainMet * DETOUR_FACTOR + DETOUR_METERS
    return if (plain != null && detourOver) { RejectReason.DETOUR } else { null }
}

fun chooseReroute(
    ahead: RouteReply?,
    plain: RouteReply?,
    destination: LatLon,
): RerouteChoice {
    // A null reason means the ahead route passed every check.
    val reject = whyNot(ahead, plain, destination) ?: return RerouteChoice.AHEAD
    if (plain == null || ahead == null) { return RerouteChoice.PLAIN }
    val aheadSec = ahead.seconds ?: 0.0
    val plainSec = plain.seconds ?: 0.0
    return when (reject) {
        // An early U-turn is tolerated only if the plain route also turns round within 600 m and
        // is at most 60 s faster.
        RejectReason.UTURN -> if (turnsRoundSoon(plain) && aheadSec <= plainSec + 60.0) {
            RerouteChoice.AHEAD
        } else {
            RerouteChoice.PLAIN
        }
        RejectReason.DETOUR -> if (
            turnsRoundSoon(plain) && aheadSec <= plainSec * 2.5 + 300.0
        ) {
            RerouteChoice.AHEAD
        } else {
            RerouteChoice.PLAIN
        }
        else -> RerouteChoice.PLAIN
    }
}

fun advance(
    fix: Fix?,
    headingDeg: Double?,
    seconds: Double = 2.0,
    capMeters: Double = 90.0,
): Fix? {
    if (fix == null) return null
    // A missing heading or speed returns the fix unchanged rather than null.
    val h = headingDeg?.takeIf { it.isFinite() } ?: return fix
    val speed = fix.speed?.takeIf { it.isFinite() } ?: return fix
    if (speed < MIN_SPEED_MPS) return fix
    // At 30 m/s over 2 s the step is 60 m, while 50 m/s would give 100 m, capped to 90.
    val metres = minOf(capMeters, speed * seconds)
    val rad = h * PI / 180.0
    val dLat = cos(rad) * metres / METERS_PER_DEG_LAT
    val dLon = sin(rad) * metres /
        (cos(fix.lat * PI / 180.0) * METERS_PER_DEG_LAT)
    return fix.copy(lat = fix.lat + dLat, lon = fix.lon + dLon)
}
