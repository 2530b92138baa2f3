/*
 * Turns stored dashcam settings JSON into checked DashcamSettings and estimates bitrate and bytes
 * per segment from them. It also decides which recorded segments to delete so that a byte limit is
 * kept. For an incident time it picks the overlapping segments, either as a clip window with
 * offsets or as the impact segment plus the one before it. It also builds overlay text lines and
 * file names. All JSON goes through one Json instance that ignores unknown keys, and input that
 * cannot be read gives defaults or empty lists instead of exceptions.
 */
package my.jalvotix.shared.dashcam

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToLong

object Dashcam {

    /**
     * The keys map to width and height, and only these keys pass clean.
     */
    val RESOLUTIONS = mapOf("480" to (854 to 480), "720" to (1280 to 720), "1080" to (1920 to 1080))
    /**
     * Bits per pixel per frame, which bitrate multiplies by pixel count and fps.
     */
    val QUALITIES = mapOf("low" to 0.05, "medium" to 0.09, "high" to 0.14)
    val SEGMENT_SECONDS = listOf(60, 120, 180)
    val FPS = listOf(24, 30)
    /**
     * clean clamps values into this inclusive range instead of rejecting them.
     */
    val LIMIT_MB = 500..64000
    /**
     * A value of 0 turns off age-based deletion, because plan skips that pass unless retentionDays
     * is positive.
     */
    val RETENTION_DAYS = listOf(0, 1, 3, 7, 14, 30)
    val DEFAULTS = DashcamSettings()
    const val IMPACT_G_MIN = 1.2
    const val IMPACT_G_MAX = 8.0

    /**
     * An unknown resolution falls back to 720 and an unknown quality to medium. For example
     * 1280*720*30*0.09 = 2,488,320 bps, which rounds to the nearest 100,000 as 2,500,000.
     */
    fun bitrate(resolution: String, quality: String, fps: Int): Int {
        val (w, h) = RESOLUTIONS[resolution] ?: RESOLUTIONS.getValue("720")
        val bpp = QUALITIES[quality] ?: QUALITIES.getValue("medium")
        val bps = w.toDouble() * h * fps * bpp
        return (round(bps / 100_000.0) * 100_000).toInt()
    }

    /**
     * Null, malformed or non-object text becomes an empty object, so every field takes its
     * default. limitMb and impactG are clamped, and every other value outside its allowed list
     * falls back to DEFAULTS.
     */
    fun clean(text: String?): DashcamSettings {
        fun cleanBool(o: JsonObject, key: String): Boolean? =
            (o[key] as? JsonPrimitive)?.booleanOrNull

        fun cleanDouble(o: JsonObject, key: String): Double? =
            (o[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }

        fun cleanString(o: JsonObject, key: String): String? =
            (o[key] as? JsonPrimitive)?.contentOrNull

        val fields = try {
            if (text != null) json.parseToJsonElement(text).jsonObject else JsonObject(emptyMap())
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        val resolution = cleanString(fields, "resolution")
        val quality = cleanString(fields, "quality")
        // toInt truncates, so 30.9 becomes 30 and passes the FPS check.
        val fps = cleanDouble(fields, "fps")?.toInt()
        val segmentSeconds = cleanDouble(fields, "segmentSeconds")?.toInt()
        // Non-finite values are dropped first. For example 123.6 rounds to 124 and then clamps to
        // 500.
        val limitMb = cleanDouble(fields, "limitMb")?.takeIf { it.isFinite() }?.let { round(it).toInt().coerceIn(LIMIT_MB) }
        // The value is clamped before rounding to one decimal, so 9 gives 8.0 and 2.46 gives 2.5.
        val impactG = cleanDouble(fields, "impactG")?.takeIf { it.isFinite() }?.let { round(it.coerceIn(IMPACT_G_MIN, IMPACT_G_MAX) * 10) / 10.0 }
        val retentionDays = cleanDouble(fields, "retentionDays")?.toInt()
        // enabled, audio, markGps and markSpeed are on only when explicitly true. impact, markTime
        // and incidentAuto are on unless explicitly false.
        return DashcamSettings(
            enabled = cleanBool(fields, "enabled") == true,
            resolution = resolution?.takeIf { it in RESOLUTIONS } ?: DEFAULTS.resolution,
            quality = quality?.takeIf { it in QUALITIES } ?: DEFAULTS.quality,
            fps = fps?.takeIf { it in FPS } ?: DEFAULTS.fps,
            segmentSeconds = segmentSeconds?.takeIf { it in SEGMENT_SECONDS } ?: DEFAULTS.segmentSeconds,
            limitMb = limitMb ?: DEFAULTS.limitMb,
            audio = (cleanBool(fields, "audio") == true),
            impact = cleanBool(fields, "impact") != false,
            impactG = impactG ?: DEFAULTS.impactG,
            retentionDays = retentionDays?.takeIf { it in RETENTION_DAYS } ?: DEFAULTS.retentionDays,
            markTime = cleanBool(fields, "markTime") != false,
            markGps = (cleanBool(fields, "markGps") == true),
            markSpeed = (cleanBool(fields, "markSpeed") == true),
            incidentAuto = cleanBool(fields, "incidentAuto") != false,
        )
    }

    /**
     * A segment overlaps the window when it starts before `to` and ends after `from`. Offsets are
     * counted from the earliest hit, and the second offset points at atMs, not at the window end.
     * With atMs=100000 and the first hit starting at 60000, from=70000, which gives offsets 10 and
     * 40.
     */
    fun eventClip(segments: List<Segment>, atMs: Long, before: Int = 30, after: Int = 30): EventClip {
        val from = atMs - before * 1000L
        val to = atMs + after * 1000L
        val hit = segments.filter { it.startedMs < to && it.startedMs + it.durationS * 1000L > from }.sortedBy { it.startedMs }
        if (hit.isEmpty()) return EventClip(emptyList(), 0, 0)
        // Clamped to 0 when the window opens before the first overlapping segment starts.
        val fromOffsetS = maxOf(0, round((from - hit[0].startedMs) / 1000.0).toInt())
        val toOffsetS = maxOf(0, round((atMs - hit[0].startedMs) / 1000.0).toInt())
        return EventClip(hit, fromOffsetS, toOffsetS)
    }

    fun fileName(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, ext: String = "mp4", tag: String = ""): String {
        fun two(n: Int): String = n.toString().padStart(2, '0')

        // The hyphen is added only for a non-empty tag.
        val t = if (tag.isNotEmpty()) "-$tag" else ""
        return "driveearn-$year${two(month)}${two(day)}-${two(hour)}${two(minute)}${two(second)}$t.$ext"
    }

    /**
     * Returns the previous segment and then the one holding atMs. A time past the last segment's
     * stated end still maps to that last segment. A time before every segment, or in a gap before
     * a later segment, gives an empty list.
     */
    fun impactSegments(segments: List<Segment>, atMs: Long): List<String> {
        val sorted = segments.sortedBy { it.startedMs }
        val i = sorted.indexOfFirst { atMs >= it.startedMs && atMs < it.startedMs + it.durationS * 1000L }
        if (i < 0) {
            val last = sorted.lastOrNull()
            return if (last != null && atMs >= last.startedMs) listOf(last.id) else emptyList()
        }
        return listOf(sorted.getOrNull(i - 1), sorted[i]).mapNotNull { it?.id }
    }

    fun markLines(s: DashcamSettings, clock: String, lat: Double?, lon: Double?, speedKmh: Double?, kmh: String = "km/h"): List<String> {
        val out = mutableListOf<String>()
        if (s.markTime) out.add(clock)
        // Missing or non-finite inputs print dashes, so the number of lines depends only on the
        // flags.
        if (s.markGps) out.add(if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) "${fmt5(lat)}, ${fmt5(lon)}" else "--, --")
        if (s.markSpeed) out.add(if (speedKmh != null && speedKmh.isFinite()) "${round(speedKmh).toInt()} $kmh" else "-- $kmh")
        return out
    }

    // Formats a coordinate with exactly five decimals.
    private fun fmt5(v: Double): String {
        // The sign is kept apart so that -0.5 prints as -0.50000. A value that rounds to zero,
        // such as -0.000004, prints as 0.00000.
        val scaled = round(v * 100_000.0).toLong()
        val sign = if (scaled < 0L) "-" else ""
        val absScaled = abs(scaled)
        val whole = absScaled / 100_000L
        val frac = (absScaled % 100_000L).toString().padStart(5, '0')
        return "$sign$whole.$frac"
    }

    /**
     * Locked segments are never deleted. The first pass forces unlocked segments older than the
     * retention age. The second pass deletes the oldest unlocked segments until kept + nextBytes
     * fits. Example: limit 1000, next 200, unlocked 400 then 300, locked 500 gives kept 1200, and
     * deleting the 400 leaves 800, which fits.
     */
    fun plan(segments: List<Segment>, limitBytes: Long, nextBytes: Long = 0, retentionDays: Int = 0, nowMs: Long): RecyclePlan {
        val forced = linkedSetOf<String>()
        if (retentionDays > 0) {
            val maxAgeMs = retentionDays * 86_400_000L
            for (s in segments) if (!s.locked && nowMs - s.startedMs > maxAgeMs) forced.add(s.id)
        }
        // kept includes locked bytes, so locked segments reduce the room left for new recordings.
        val remaining = segments.filterNot { it.id in forced }
        var kept = remaining.sumOf { it.bytes }
        for (s in remaining.filter { !it.locked }.sortedBy { it.startedMs }) {
            if (kept + nextBytes <= limitBytes) break
            forced.add(s.id)
            kept -= s.bytes
        }
        val pinned = segments.filter { it.locked }.sumOf { it.bytes }
        return RecyclePlan(forced.toList(), kept, pinned, kept + nextBytes > limitBytes, pinned > limitBytes * 0.8)
    }

    fun segmentBytes(s: DashcamSettings): Long {
        // Bits per second are divided by 8 and multiplied by the segment seconds, then 10% is
        // added. For example 2,500,000 bps over 60 s gives 20,625,000 bytes, and audio adds
        // 480,000 more.
        val video = ((bitrate(s.resolution, s.quality, s.fps) / 8.0) * s.segmentSeconds * 1.10).roundToLong()
        val audio = if (s.audio) s.segmentSeconds * 8000L else 0L
        return video + audio
    }

    /**
     * Blank or undecodable text gives an empty list.
     */
    fun segmentsFromText(text: String?): List<Segment> = try {
        if (text.isNullOrBlank()) emptyList() else json.decodeFromString(ListSerializer(Segment.serializer()), text)
    } catch (e: Exception) {
        emptyList()
    }
    fun segmentsToText(list: List<Segment>): String = json.encodeToString(ListSerializer(Segment.serializer()), list)
    fun toText(s: DashcamSettings): String = json.encodeToString(DashcamSettings.serializer(), s)

    /**
     * ignoreUnknownKeys lets extra fields in stored text pass decoding instead of failing it.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
