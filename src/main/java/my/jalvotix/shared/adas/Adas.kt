package my.jalvotix.shared.adas

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Object classification, monocular range, lane finding and the settings
 * blob for the driving aids.
 */
object Adas {
    /* ── allowed setting values ── */
    val SENSITIVITY = listOf("early", "normal", "late")
    val HEAT = listOf(-1, 0, 1, 40, 43, 45, 50)

    /** Confidence level used when the server value is missing or unknown. */
    const val CONFIDENCE_DEFAULT = "balanced"

    /** Minimum detection scores per confidence level. */
    val MIN_SCORES = mapOf(
        "relaxed" to MinScores(0.45, 0.45, 0.28),
        "balanced" to MinScores(0.6, 0.65, 0.4),
        "strict" to MinScores(0.72, 0.78, 0.52),
        "veryStrict" to MinScores(0.82, 0.88, 0.62),
    )
    val HARDWARE = listOf("auto", "cpu", "gpu", "npu")

    /* ── officer thresholds ──
     * Fractions of the person box covered by navy, high-visibility and
     * white colours. */
    const val OFFICER_NAVY = 0.4
    const val OFFICER_HIVIS = 0.08
    const val OFFICER_WHITE = 0.06

    val DEFAULTS = AdasSettings()

    /* ── FOV choices (degrees) ── */
    val FOV = listOf(50, 60, 66, 72, 78)

    val CONFIDENCE = listOf("relaxed", "balanced", "strict", "veryStrict")
    val VEHICLES = setOf("car", "truck", "bus", "motorcycle", "rider")

    /** Assumed real-world width (m) of each class, used for range. */
    val WIDTH_M: Map<String, Double> = mapOf(
        "car" to 1.8,
        "truck" to 2.4,
        "bus" to 2.5,
        "motorcycle" to 0.8,
        "bicycle" to 0.6,
        "person" to 0.5,
        "pedestrian" to 0.5,
        "officer" to 0.5,
        "rider" to 0.8,
    )

    /** Scale factors for each sensitivity setting. */
    val SENS = mapOf(
        "early" to 1.3,
        "normal" to 1.0,
        "late" to 0.75,
    )

    /**
     * Monocular range estimate from the known width of the class and the
     * box width as a fraction of the frame. Returns null outside 1.5–150 m.
     */
    fun distanceOf(label: String, w: Double, fovDeg: Int): Double? {
        val real = WIDTH_M[label] ?: return null
        // The negated test also rejects NaN; boxes under 1% of the frame width are too small to
        // range.
        if (!(w > 0.01)) return null
        val fovRad = fovDeg * PI / 180
        // Example: a car box 0.2 of the frame wide at 66° gives 1.8 / (2 × 0.2 × tan 33°) ≈ 6.9 m.
        val d = real / (2 * w * tan(fovRad / 2))
        return if (d > 1.5 && d < 150.0) d else null
    }

    data class MinScores(val vehicle: Double, val person: Double, val bike: Double)

    private val json = Json { ignoreUnknownKeys = true }

    private fun cleanBoolean(fields: JsonObject, key: String): Boolean? = (fields[key] as? JsonPrimitive)?.booleanOrNull
    /**
     * Numeric strings count too, so "60" and 60 read the same.
     */
    private fun cleanNumber(fields: JsonObject, key: String): Double? =
        (fields[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }

    /** Parses a stored settings blob; bad or missing fields fall back per field. */
    fun clean(text: String?): AdasSettings {
        // Unparsable text or a non-object top level gives an empty object, so every field takes
        // its fallback.
        val fields = text?.let {
            try {
                json.parseToJsonElement(it).jsonObject
            } catch (e: Exception) {
                null
            }
        } ?: JsonObject(emptyMap())
        return AdasSettings(
            enabled = cleanBoolean(fields, "enabled") == true,
            headway = cleanBoolean(fields, "headway") != false,
            collision = cleanBoolean(fields, "collision") != false,
            people = cleanBoolean(fields, "people") != false,
            officer = cleanBoolean(fields, "officer") != false,
            lane = cleanBoolean(fields, "lane") != false,
            sign = cleanBoolean(fields, "sign") != false,
            sensitivity = (fields["sensitivity"] as? JsonPrimitive)?.contentOrNull?.takeIf { it in SENSITIVITY } ?: DEFAULTS.sensitivity,
            fov = cleanNumber(fields, "fov")?.toInt()?.takeIf { it in FOV } ?: DEFAULTS.fov,
            sound = cleanBoolean(fields, "sound") != false,
            speech = cleanBoolean(fields, "speech") != false,
            heatLimit = cleanNumber(fields, "heatLimit")?.takeIf { it == it.toInt().toDouble() }?.let {
                when (it.toInt()) {
                    // A stored 46 is read as 0, so only the hard heat limits apply.
                    46 -> 0
                    in HEAT -> it.toInt()
                    else -> null
                }
            } ?: DEFAULTS.heatLimit,
            confidence = (fields["confidence"] as? JsonPrimitive)?.contentOrNull?.takeIf { it in CONFIDENCE } ?: "",
            serverConfidence = (fields["serverConfidence"] as? JsonPrimitive)?.contentOrNull?.takeIf { it in CONFIDENCE } ?: DEFAULTS.serverConfidence,
            confidenceLocked = cleanBoolean(fields, "confidenceLocked") == true,
            whileDriving = cleanBoolean(fields, "whileDriving") != false,
            platesEvidence = cleanBoolean(fields, "platesEvidence") == true,
            hardware = (fields["hardware"] as? JsonPrimitive)?.contentOrNull?.takeIf { it in HARDWARE } ?: DEFAULTS.hardware,
            overlay = cleanBoolean(fields, "overlay") != false,
        )
    }

    /** The user's choice wins unless locked; otherwise the server level, or balanced. */
    fun confidenceOf(s: AdasSettings): String {
        val floor = s.serverConfidence.takeIf { it in CONFIDENCE } ?: CONFIDENCE_DEFAULT
        if (s.confidenceLocked) return floor
        return s.confidence.takeIf { it in CONFIDENCE } ?: floor
    }

    fun minScore(level: String, label: String): Double {
        // An unknown level uses the balanced scores.
        val scores = MIN_SCORES[level] ?: MIN_SCORES.getValue(CONFIDENCE_DEFAULT)
        // Only "person" takes the person score; any label not listed takes the vehicle score.
        return when (label) {
            "person" -> scores.person
            "motorcycle", "bicycle" -> scores.bike
            else -> scores.vehicle
        }
    }

    /**
     * Whether detection should pause for heat. Thermal status 4+ or a battery
     * at 55 °C always pauses; otherwise the limit decides (negative or 0: never,
     * 1: thermal status 3+, else battery temperature). A running pause releases
     * 2 °C lower.
     */
    fun paused(limit: Int, thermalStatus: Int?, batteryC: Double?, wasPaused: Boolean = false): Boolean {
        val thermal = thermalStatus ?: 0
        if (thermal >= 4) return true
        // Hard limit: a pause starts at 55 °C and, once running, holds down to 53 °C.
        if (batteryC != null && batteryC >= 55.0 - (if (wasPaused) 2 else 0)) return true
        if (limit < 0) return false
        if (limit == 0) return false
        if (limit == 1) return thermal >= 3
        // With limit 45 a pause starts at 45.0 °C and, once running, lasts while above 43 °C.
        if (batteryC != null && (if (wasPaused) batteryC > limit - 2 else batteryC >= limit)) return true
        return false
    }

    fun toText(s: AdasSettings): String = json.encodeToString(AdasSettings.serializer(), s)

    private fun insideAny(mask: List<DoubleArray>, x: Int, y: Int): Boolean {
        if (mask.isEmpty()) return false
        for (b in mask) if (x >= b[0] && x <= b[1] && y >= b[2] && y <= b[3]) return true
        return false
    }

    /** Intersection area of two boxes. */
    private fun overlap(a: Thing, b: Thing): Double {
        val w = 
            max(
                0.0,
                min(a.x + a.w, b.x + b.w) - max(a.x, b.x),
            )
        val h = 
            max(
                0.0,
                min(a.y + a.h, b.y + b.h) - max(a.y, b.y),
            )
        return w * h
    }

    /**
     * A person overlapping a bike becomes its rider; other persons become
     * officers, inferred riders or pedestrians.
     */
    fun classifyThings(dets: List<Detection>, speedKmh: Double? = null, aspect: Double? = null): List<Thing> {
        val aspectRatio = aspect?.takeIf { it > 0 } ?: 0.75
        // Unknown speed counts as not moving, so no rider is inferred.
        val moving = speedKmh != null && speedKmh >= 15
        val things = dets.map { d ->
            Thing(
                label = d.label,
                score = d.score,
                x = d.x,
                y = d.y,
                w = d.w,
                h = d.h,
                kind = d.label,
                navy = d.navy,
                hivis = d.hivis,
                white = d.white,
            )
        }
        val bikes = things.filter { it.label == "motorcycle" || it.label == "bicycle" }
        for (r in things.filter { it.label == "person" }) {
            // The person needs horizontal overlap above 30% of the narrower width, must sit over
            // the upper part of the bike, and must cover 12% of the smaller area. Matched bikes
            // stay in the list, so if several persons match, the last one becomes riderOf.
            val bike = bikes.firstOrNull { b ->
                min(r.x + r.w, b.x + b.w) - max(r.x, b.x) > min(r.w, b.w) * 0.3 &&
                    r.y < b.y + b.h * 0.55 &&
                    r.y + r.h > b.y + b.h * 0.2 &&
                    r.w < b.w * 1.6 &&
                    overlap(r, b) > min(r.w * r.h, b.w * b.h) * 0.12
            }
            // Persons marked rideron are left out of the result; their box is merged into the bike
            // in the second pass.
            if (bike != null) { r.kind = "rideron"; bike.riderOf = r }

            if (bike != null) continue
            // Missing colour fractions count as 0.
            if ((r.navy ?: 0.0) >= OFFICER_NAVY && ((r.hivis ?: 0.0) >= OFFICER_HIVIS || (r.white ?: 0.0) >= OFFICER_WHITE)) {
                r.kind = "officer"
                continue
            }
            // A wide box reaching the lower frame reads as a seated rider.
            val seated = r.w * aspectRatio / r.h >= 0.55 && r.y + r.h > 0.55
            if (moving && seated) {
                r.kind = "rider"
                r.bike = "motorcycle"
                r.inferred = true
                continue
            }
            r.kind = "pedestrian"
        }
        // Second pass: each ridden bike becomes a rider whose box covers both.
        for (bike in bikes) {
            val r = bike.riderOf ?: continue
            bike.kind = "rider"
            bike.bike = bike.label
            val ty = min(bike.y, r.y)
            // bike.y must still hold the old top here, so y is set only after the new height is
            // taken; the box then spans from the higher top to the lower bottom of bike and rider.
            bike.h = max(bike.y + bike.h, r.y + r.h) - ty
            bike.y = ty
        }
        return things.filter { it.kind != "rideron" }
    }

    /**
     * Fits x = a*y + b: RANSAC over point pairs, then a least-squares refit
     * of the inliers, kept only if its slope stays within [lo, hi].
     */
    fun fitLine(points: List<IntArray>, lo: Double, hi: Double): LaneLine? {
        // Fewer than 8 points cannot yield the 8 inliers required below.
        if (points.size < 8) return null
        val tries = min(80, points.size * 2)
        var best: LaneLine? = null
        for (t in 0 until tries) {
            // Fixed prime strides pick the pairs, so the same points always give the same line;
            // Long math keeps the products from overflowing.
            val p1 = points[(7919L * t % points.size).toInt()]
            val p2 = points[((t * 104729L + 13) % points.size).toInt()]
            // Rows under 4 pixels apart give an unstable slope, and equal rows would divide by
            // zero.
            if (abs(p1[1] - p2[1]) < 4) continue
            // The slope is x per y, so steep lane lines stay finite.
            val a = (p2[0] - p1[0]).toDouble() / (p2[1] - p1[1])
            if (a < lo || a > hi) continue
            val b = p1[0] - a * p1[1]
            var n = 0
            for (p in points) if (abs(a * p[1] + b - p[0]) < 1.6) n++
            if (best == null || n > best.n) best = LaneLine(a, b, n)
        }
        val b0 = best ?: return null
        if (b0.n < 8) return null
        val inl = points.filter { abs(b0.a * it[1] + b0.b - it[0]) < 1.6 }
        val ym = inl.sumOf { it[1].toDouble() } / inl.size
        val xm = inl.sumOf { it[0].toDouble() } / inl.size
        var num = 0.0
        var den = 0.0
        for (p in inl) {
            val dy = p[1] - ym
            num += (p[0] - xm) * dy
            den += dy * dy
        }
        // With all inliers on one row there is no slope to refit, so the RANSAC line stands.
        if (den < 1e-6) return b0
        val fit = num / den
        return if (fit < lo || fit > hi) {
            b0
        } else {
            // The inlier count stays the one from the RANSAC pass.
            LaneLine(fit, xm - fit * ym, b0.n)
        }
    }

    /**
     * Scans the lower part of the frame for bright narrow peaks, outside the
     * excluded boxes, and fits one lane line on each side of the centre.
     */
    fun detectLanes(luma: Luma, exclude: List<Thing> = emptyList()): LaneFind {
        val w = luma.w
        val h = luma.h
        val top = (h * 0.55).toInt()
        val bot = (h * 0.92).toInt()
        val mid = w / 2.0
        val excl: List<DoubleArray> = exclude.map { o -> doubleArrayOf(o.x * w, (o.x + o.w) * w, o.y * h, (o.y + o.h) * h) }
        var s = 0.0
        var s2 = 0.0
        var cnt = 0
        // Brightness spread of the scanned area sets the peak threshold.
        var y = top
        while (y < bot) {
            var x = 0
            while (x < w) {
                val L = luma.at(y * w + x).toDouble()
                s += L
                s2 += L * L
                cnt++
                x += 2
            }
            y += 2
        }
        val mean = s / cnt
        val sd = sqrt(max(0.0, s2 / cnt - mean * mean))
        // Example: a spread of 20 gives 12 + 11 = 23; the result is held between 18 and 34.
        val threshold = max(18.0, min(34.0, 12.0 + 0.55 * sd))
        val margin = 0.7 * threshold
        val left = ArrayList<IntArray>()
        val right = ArrayList<IntArray>()
        // For a 640-pixel frame n is 27; at least 3 keeps xx ± 2 inside the row.
        val n = max(3, (w / 24.0).roundToInt())
        for (yy in top until bot) {
            // Sliding window sum, updated per pixel.
            val wsz = 2 * n + 1
            val row = yy * w
            var acc = 0
            val lim = min(wsz, w)
            for (i in 0 until lim) acc += luma.at(row + i)
            val limit = w - n
            for (xx in n until limit) {
                val v = luma.at(row + xx)
                // acc holds the sum of the 2n+1 pixels centred on xx, so ref is the local mean a
                // peak must beat.
                val ref = acc.toDouble() / wsz
                val good = v - ref > threshold &&
                    v >= luma.at(row + xx - 1) &&
                    v >= luma.at(row + xx + 1) &&
                    v - luma.at(row + xx - 2) > margin &&
                    v - luma.at(row + xx + 2) > margin &&
                    !insideAny(excl, xx, yy)
                if (good) {
                    if (xx < mid) left.add(intArrayOf(xx, yy)) else right.add(intArrayOf(xx, yy))
                }
                if (xx + n + 1 < w) {
                    // Slides the window one pixel right; on the last column the guard stops a read
                    // past the row.
                    acc += luma.at(row + xx + n + 1) - luma.at(row + xx - n)
                }
            }
        }
        // Left lines must move left toward the bottom of the frame (negative x per y), right lines
        // move right.
        var lb = fitLine(left, -3.0, -0.25)
        var rb = fitLine(right, 0.25, 3.0)
        if (lb != null && rb != null) {
            // Lines must cross within a plausible band; otherwise keep the stronger one.
            val cross = (rb.b - lb.b) / (lb.a - rb.a)
            if (!(cross > 0.05 * h && cross < 0.62 * h)) {
                if (lb.n >= rb.n) rb = null else lb = null
            }
        }
        val yAim = h * 0.9
        val lxAim = lb?.let { it.a * yAim + it.b }
        val rxAim = rb?.let { it.a * yAim + it.b }
        // Both lines at 90% height must be more than a quarter of the width apart.
        val ok = lxAim != null && rxAim != null && rxAim - lxAim > w * 0.25
        val vanishY = if (ok && lb != null && rb != null && lb.a != rb.a) {
            (rb.b - lb.b) / (lb.a - rb.a) / h
        } else null
        return LaneFind(
            lb, rb,
            lxAim,
            rxAim,
            if (ok) rxAim!! - lxAim!! else null,
            if (ok) (mid - (lxAim!! + rxAim!!) / 2) / (rxAim!! - lxAim!!) else null,
            vanishY,
        )
    }
}
