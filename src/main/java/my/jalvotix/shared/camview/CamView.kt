package my.jalvotix.shared.camview

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.bearing
import my.jalvotix.shared.geo.haversine
import my.jalvotix.shared.geo.pointAt

object CamView {
    private const val LOCK_METERS = 25.0
    private const val LOOK_METERS = 12.0
    const val PASSED_METERS = 35.0
    const val SHOW_METERS = 220.0
    const val START_METERS = 380.0

    // Allowed range of each calibration value.
    val LIMITS: Map<String, Pair<Double, Double>> = mapOf("pitchDeg" to (-15.0 to 25.0), "heightM" to (0.8 to 2.2),
                           "yawDeg" to (-25.0 to 25.0), "fovDeg" to (45.0 to 90.0))
    val DEFAULT = CamCalibration()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun clamp(v: Double, r: Pair<Double, Double>) = v.coerceIn(r.first, r.second)
    private fun cleanValue(fields: JsonObject, key: String, fallback: Double): Double {
        val primitive = fields[key] as? JsonPrimitive ?: return fallback
        // Non-numeric text, NaN and infinities all fall back to the default.
        val number = primitive.content.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return fallback
        return clamp(number, LIMITS.getValue(key))
    }

    // Two passes of a centred moving average over up to two points on each side.
    // The endpoints (first/last) stay fixed.
    private fun rounded(points: List<LatLon>): List<LatLon> {
        var out = points
        repeat(2) {
            out = out.mapIndexed { i, p ->
                if (i == 0 || i == out.size - 1) p
                else {
                    // The window shrinks near the ends so it never reads outside the list.
                    val r = minOf(2, minOf(i, out.size - 1 - i))
                    val n = (-r..r).fold(0.0 to 0.0) { s, j -> s.first + out[i + j].lat to s.second + out[i + j].lon }
                    LatLon(n.first / (2 * r + 1), n.second / (2 * r + 1))
                }
            }
        }
        return out
    }

    // Reads saved calibration text. Missing, unreadable or non-finite values fall back
    // to the defaults, and values that were read are clamped to their limits.
    fun clean(text: String?): CamCalibration {
        var parsed: JsonObject? = null
        if (text != null) {
            try {
                parsed = json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
            }
        }
        val fields = parsed ?: JsonObject(emptyMap())
        return CamCalibration(cleanValue(fields, "pitchDeg", DEFAULT.pitchDeg), cleanValue(fields, "heightM", DEFAULT.heightM),
                              cleanValue(fields, "yawDeg", DEFAULT.yawDeg), cleanValue(fields, "fovDeg", DEFAULT.fovDeg))
    }

    // Focal length as a fraction of the picture width.
    fun focal(fovDeg: Double): Double = 0.5 / tan(fovDeg * PI / 360.0)

    // Row of the horizon as a fraction of the picture height.
    fun horizon(c: CamCalibration, aspect: Double): Double {
        val f = focal(c.fovDeg)
        // Positive pitch lifts the horizon above the middle. With the defaults, focal ≈ 0.832 and
        // tan(4°)·0.832 ≈ 0.058, so an aspect of 0.75 gives (0.375 − 0.058) / 0.75 ≈ 0.42.
        return (aspect / 2.0 - tan(c.pitchDeg * PI / 180.0) * f) / aspect
    }

    // Samples the route from just past [along] to a little beyond the junction.
    // The result is a flat list of (forward, right) metre pairs.
    // The origin is the matched route point when the car is close to the line, else [from].
    fun path(line: Line, along: Double, toJunction: Double, from: LatLon, heading: Double,
             step: Double = 4.0, past: Double = 30.0, max: Int = 90): List<Double> {
        val live = pointAt(line, along)
        val ahead = pointAt(line, minOf(line.total, along + LOOK_METERS))
        // Follows the route only within 25 m of the matched point and when the point 12 m ahead is
        // at least 3 m away. Otherwise the bearing between near-equal points means little, so the
        // car's own heading is used.
        val moving = haversine(from, live) <= LOCK_METERS && haversine(live, ahead) >= 3.0
        val origin = if (moving) live else from
        val fwd = if (moving) bearing(live, ahead) else heading
        val end = minOf(line.total, along + toJunction + past)
        val sampled = ArrayList<LatLon>()
        var at = along + 2.0
        // At most [max] samples are taken, starting 2 m past [along], so a far junction can be cut
        // short.
        while (at <= end && sampled.size < max) { sampled.add(pointAt(line, at)); at += step }

        val xy = ArrayList<Double>(sampled.size * 2)
        for (p in rounded(sampled)) {
            val d = haversine(origin, p)
            // Bearings turn clockwise, so cos gives the forward part and sin gives the rightward
            // part.
            val a = ((bearing(origin, p) - fwd) * PI / 180.0)
            xy.add(d * cos(a)); xy.add(d * sin(a))
        }
        return xy
    }

    // Places a point [forward]/[right] metres from the camera on the picture.
    // Returns null when the point is under 3 m ahead or 80° or more off to the side.
    fun project(forward: Double, right: Double, c: CamCalibration, aspect: Double): OnPicture? {
        val yaw = c.yawDeg * PI / 180.0
        // Rotates by yaw into the camera's own forward and right axes.
        val depth = cos(yaw) * forward + sin(yaw) * right
        val side = sin(yaw) * -forward + cos(yaw) * right
        if (depth < 3.0) return null
        val ang = atan2(side, depth)
        // This constant is 80 degrees in radians.
        if (abs(ang) >= 1.3962634015954636) return null
        val f = focal(c.fovDeg)
        val x = tan(ang) * f + 0.5
        // The angle down to the point is atan(height / depth) minus pitch. At 10 m ahead with the
        // defaults that is 7.1° − 4° ≈ 3.1°, about 0.046 of the width below the middle.
        val y = tan(atan2(c.heightM, depth) - c.pitchDeg * PI / 180.0) * f + aspect / 2.0
        return OnPicture(x, y / aspect, depth, f / depth)
    }

    fun shownFor(icon: String?): Boolean =
        icon != null && icon !in listOf("straight", "continue", "depart", "start", "")

    fun toText(c: CamCalibration): String = json.encodeToString(CamCalibration.serializer(), c)
}
