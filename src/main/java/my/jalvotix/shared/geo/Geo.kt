package my.jalvotix.shared.geo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

const val WRONG_WAY_DEGREES = 100.0

const val EARTH_RADIUS = 6_371_008.8

const val WRONG_WAY_PENALTY_METERS = 25.0

fun angleDifference(a: Double, b: Double): Double {
    // The smallest angle between two bearings, from 0 to 180. For example, 350 and 10 give 20.
    val difference = abs(a - b) % 360.0
    return if (difference > 180.0) 360.0 - difference else difference
}

// The compass direction from a to b, in [0, 360).
fun bearing(a: LatLon, b: LatLon): Double {
    val lon = rad(b.lon - a.lon)
    val y = sin(lon) * cos(rad(b.lat))
    val x = cos(rad(a.lat)) * sin(rad(b.lat)) -
        sin(rad(a.lat)) * cos(rad(b.lat)) * cos(lon)
    // atan2 gives -180 to 180, so -90 becomes 270.
    return (deg(atan2(y, x)) + 360.0) % 360.0
}

fun buildLine(points: List<LatLon>): Line = Line(points)

// Decodes an encoded polyline. Each coordinate is stored as the change from the one before it.
fun decodePolyline(encoded: String, precision: Int = 6): List<LatLon> {
    val factor = 10.0.pow(precision)
    val points = mutableListOf<LatLon>()
    var index = 0

    fun next(): Int {
        var shift = 0
        var result = 0
        while (index < encoded.length) {
            // Each character holds 5 bits plus 63. When 0x20 is set, more chunks of the same value
            // follow.
            val b = encoded[index++].code - 63
            result = result or ((b and 0x1F) shl shift)
            shift += 5
            if (b < 0x20) {
                // The low bit holds the sign: odd values are inverted to negatives, so 1 decodes
                // to -1 and 2 decodes to 1.
                return if (result and 1 != 0) (result shr 1).inv() else result shr 1
            }
        }
        // Input that ends mid-value throws IllegalStateException.
        error("The route line ends in the middle of a point.")
    }

    var lat = 0
    var lon = 0
    while (index < encoded.length) {
        // Values alternate latitude then longitude, as running sums. An odd count of values throws
        // at the missing longitude.
        lat += next()
        lon += next()
        points += LatLon(lat / factor, lon / factor)
    }
    return points
}

private fun deg(r: Double): Double = r * 180.0 / PI

// The reverse of decodePolyline.
fun encodePolyline(points: List<LatLon>, precision: Int = 6): String {
    val factor = 10.0.pow(precision)
    val output = StringBuilder()
    var previousLat = 0L
    var previousLon = 0L
    for (point in points) {
        // Deltas between rounded values keep rounding error from adding up. Precision 6 turns 1.5
        // into 1500000.
        val lat = round(point.lat * factor).toLong()
        val lon = round(point.lon * factor).toLong()
        encodePolylineWrite(output, lat - previousLat)
        encodePolylineWrite(output, lon - previousLon)
        previousLat = lat
        previousLon = lon
    }
    return output.toString()
}

private fun encodePolylineWrite(output: StringBuilder, value: Long) {
    // Zigzag: -1 becomes 1 and 1 becomes 2, so the sign sits in bit 0.
    var shifted = value shl 1
    if (value < 0) shifted = shifted.inv()
    while (shifted >= 0x20) {
        output.append(((0x20L or (shifted and 0x1F)).toInt() + 63).toChar())
        shifted = shifted shr 5
    }
    output.append((shifted.toInt() + 63).toChar())
}

fun haversine(a: LatLon, b: LatLon): Double {
    val dLat = rad(b.lat - a.lat)
    val dLon = rad(b.lon - a.lon)
    val sinLat = sin(dLat / 2)
    val sinLon = sin(dLon / 2)
    val h = sinLat * sinLat +
        cos(rad(a.lat)) * cos(rad(b.lat)) * sinLon * sinLon
    // The clamp stops rounding from pushing sqrt(h) above 1, where asin gives NaN.
    return 2 * EARTH_RADIUS * asin(min(1.0, sqrt(h)))
}

// The last point whose cumulative distance is not above the given distance - the segment
// that distance falls on. Binary search over the cumulative distances.
fun indexAt(line: Line, distance: Double): Int {
    var low = 0
    var high = line.points.size - 1
    while (low < high) {
        // Rounding mid up makes low = mid always move. Rounding down would loop forever when high
        // = low + 1.
        val mid = (low + high + 1) shr 1
        if (line.cumulative[mid] <= distance) low = mid else high = mid - 1
    }
    return low
}

private fun local(origin: LatLon, p: LatLon): Local =
    Local(
        cos(rad(origin.lat)) * rad(p.lon - origin.lon) * EARTH_RADIUS,
        rad(p.lat - origin.lat) * EARTH_RADIUS,
    )

// The point the given number of metres along the line, clamped to its ends.
fun pointAt(line: Line, distance: Double): LatLon {
    val clamped = max(0.0, min(line.total, distance))
    // At the total distance indexAt returns the last point. Capping keeps index + 1 in range and
    // gives t = 1 on the last segment.
    val index = min(indexAt(line, clamped), line.points.size - 2)
    val from = line.points[index]
    val to = line.points[index + 1]
    val span = line.cumulative[index + 1] - line.cumulative[index]
    // A repeated point gives a zero span, and the start point is returned.
    val t = if (span == 0.0) 0.0 else (clamped - line.cumulative[index]) / span
    return LatLon(
        from.lat + (to.lat - from.lat) * t,
        from.lon + (to.lon - from.lon) * t,
    )
}

fun project(line: Line, p: LatLon, hint: Int = 0, heading: Double? = null): Projection {
    val last = line.points.size - 1
    // A one-point line gives index 0, distance 0 and the offset to that point.
    if (last < 1) return Projection(0, 0.0, haversine(line.points[0], p))
    // Scan a window around the hint first. If nothing is found there, or the best match is
    // more than 80 m off, scan every segment and keep whichever is closer.
    var best = projectScan(last, line, p, heading, hint - 5, hint + 120)
    if (best == null || best.offset > 80.0) {
        val global = projectScan(last, line, p, heading, 0, last)
        if (global != null && (best == null || global.offset < best.offset)) best = global
    }
    // best is non-null here, because with at least one segment the full scan always finds one.
    val span = line.cumulative[best!!.index + 1] - line.cumulative[best.index]
    return Projection(best.index, line.cumulative[best.index] + best.t * span, best.offset)
}

// The offset from the segment, plus a penalty when the heading goes against the segment's
// bearing. Without a heading, or on a zero-length segment, the offset alone.
private fun projectCost(heading: Double?, line: Line, segment: OnSegment): Double {
    if (heading == null) return segment.offset
    val a = line.points[segment.index]
    val b = line.points[segment.index + 1]
    // Identical points have no bearing to compare.
    if (a.lat == b.lat && a.lon == b.lon) return segment.offset
    // Example: 10 m off but wrong way costs 35, so it loses to a right-way segment 30 m off.
    val wrongWay = angleDifference(heading, bearing(a, b)) > WRONG_WAY_DEGREES
    return segment.offset + if (wrongWay) WRONG_WAY_PENALTY_METERS else 0.0
}

// Cheapest segment among the indices from begin until end, within the line.
private fun projectScan(
    last: Int,
    line: Line,
    p: LatLon,
    heading: Double?,
    begin: Int,
    end: Int,
): OnSegment? {
    var best: OnSegment? = null
    var bestCost = Double.MAX_VALUE
    var index = max(0, begin)
    val stop = min(last, end)
    // Segment index + 1 must exist, so the scan stops before last.
    while (index < stop) {
        val segment = projectOnSegment(index, line.points[index], line.points[index + 1], p)
        val cost = projectCost(heading, line, segment)
        // The strict comparison keeps the earliest segment on ties.
        if (best == null || cost < bestCost) {
            best = segment
            bestCost = cost
        }
        index++
    }
    return best
}

// The closest point to p on the segment from a to b - projected in metres around a, so
// one degree is not a different size in the two axes.
private fun projectOnSegment(index: Int, a: LatLon, b: LatLon, p: LatLon): OnSegment {
    val bLocal = local(a, b)
    val pLocal = local(a, p)
    val lengthSquared = bLocal.x * bLocal.x + bLocal.y * bLocal.y
    val t = if (lengthSquared == 0.0) 0.0
    else max(
        0.0,
        min(1.0, (pLocal.x * bLocal.x + pLocal.y * bLocal.y) / lengthSquared),
    )
    return OnSegment(
        index,
        t,
        hypot(pLocal.x - bLocal.x * t, pLocal.y - bLocal.y * t),
    )
}

private fun rad(d: Double): Double = d * PI / 180.0

fun tileOf(p: LatLon, zoom: Int): Tile {
    val size = 1 shl zoom
    val x = floor((p.lon + 180.0) / 360.0 * size).toInt()
    val latRad = rad(p.lat)
    val y = floor(
        (1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2 * size,
    ).toInt()
    // Near the poles y leaves the grid, and longitude 180 gives x = size, so both are clamped.
    return Tile(zoom, x.coerceIn(0, size - 1), y.coerceIn(0, size - 1))
}

// Where a point falls on one segment: the segment's index, the fraction along it from
// start to end, and the distance off it.
private class OnSegment(val index: Int, val t: Double, val offset: Double)

// A point in metres east (x) and north (y) of an origin, on a flat local projection.
private class Local(val x: Double, val y: Double)
