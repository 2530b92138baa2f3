/*
 * Builds the JSON manifest of an incident evidence pack, reads it back, and renders an HTML
 * summary page from it. The manifest is assembled from the incident meta, context, device details
 * and file list, with UTC times produced by a hand-written date conversion. The reading helpers
 * accept broken or partial manifests and fall back to empty values, so the summary page still
 * renders. The context decoder clamps and normalises user-supplied fields before they are used.
 * clipsAround chooses the dashcam segments that overlap the evidence window around a moment.
 */
package my.jalvotix.shared.evidence

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import my.jalvotix.shared.dashcam.Segment
import my.jalvotix.shared.i18n.Translator

object Evidence {

    const val SCHEMA = "jomopis.incident/1"

    /** The sentence written into every manifest as its statement. */
    const val STATEMENT = "The hashes and the signature show that these files are what this phone " +
        "held at the time stated and have not changed since. They do not show what the files depict."

    /** Evidence window: 2.5 minutes before the moment, a minute after. */
    const val BEFORE_MS = 150_000L
    const val AFTER_MS = 60_000L

    /**
     * clipsAround uses this as the reach after the moment: a segment is kept only if it starts no
     * later than this after the moment.
     */
    const val JOIN_MS = 60_000L

    /** Stills: a burst of frames, one each 1.5 s. */
    const val BURST = 10
    const val BURST_EVERY_MS = 1_500L

    // ── Pure helpers ───────────────────────────────────────────────────────

    private val ID = Regex("^inc-\\d{10,16}$")

    /** An incident id made from a timestamp. */
    fun newId(nowMs: Long): String = "inc-$nowMs"

    fun incidentId(nowMs: Long): String = newId(nowMs)

    /**
     * Accepts "inc-" followed by 10 to 16 digits; null is rejected.
     */
    fun validId(id: String?): Boolean = id != null && ID.matches(id)

    /**
     * A lenient codec for meta, context and manifest reading: unknown keys are ignored, and null
     * properties are left out when encoding.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /**
     * Used only to encode the manifest, so it needs no setting for unknown keys.
     */
    private val pretty = Json {
        encodeDefaults = true
        explicitNulls = false
        prettyPrint = true
    }

    /**
     * The segments overlapping the evidence window, oldest first. Pending when none of them
     * covers the moment itself (with 2 s of slack at the end).
     */
    fun clipsAround(segments: List<Segment>, startedMs: Long): ClipChoice {
        // A segment is kept if it starts at most JOIN_MS after the moment and ends no earlier than
        // BEFORE_MS before it. For example, with the moment at 1,000,000 ms, a 60 s segment
        // starting at 840,000 ends at 900,000, which is not before 850,000, so it is kept.
        val wanted = segments
            .filter { it.startedMs <= startedMs + JOIN_MS && it.startedMs + it.durationS * 1000L >= startedMs - BEFORE_MS }
            .sortedBy { it.startedMs }
        // A segment starting at 940,000 that lasts 60 s covers up to 1,002,000 once the slack is
        // added, so a moment at 1,000,000 is not pending.
        val pending = wanted.none { startedMs in it.startedMs..it.startedMs + it.durationS * 1000L + 2_000L }
        return ClipChoice(wanted, pending)
    }

    /** A UTC instant written as ISO-8601, to the second. */
    fun utc(ms: Long): String {
        // floorDiv rounds negative instants down, so -1 ms gives secs -1, days -1 and secOfDay
        // 86,399, which is 1969-12-31T23:59:59Z.
        val secs = Math.floorDiv(ms, 1000L)
        val days = Math.floorDiv(secs, 86_400L)
        val secOfDay = secs - 86_400L * days
        // Civil date from days since the epoch, counted in years that start in March.
        val z = days + 719_468L
        // An era is 400 years, or 146,097 days; floorDiv keeps negative day counts in the correct
        // era.
        val era = Math.floorDiv(z, 146_097L)
        val doe = z - 146_097L * era
        // Subtracting leap days before dividing gives the year of the era, from 0 to 399. For days
        // 0, z is 719,468, era is 4, doe is 135,080 and yoe is 369.
        val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
        val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)
        // mp is the month counted from March, from 0 to 11. For days 0, doy is 306, mp is 10 and
        // day is 1.
        val mp = (5L * doy + 2L) / 153L
        val day = doy - (153L * mp + 2L) / 5L + 1L
        val month = if (mp < 10L) mp + 3L else mp - 9L
        // January and February belong to the next civil year, so days 0 gives 4·400 + 369 + 1 =
        // 1970, month 1.
        val year = era * 400L + yoe + (if (month <= 2L) 1L else 0L)
        fun two(n: Long) = n.toString().padStart(2, '0')
        // Only the month, day and time parts are padded; the year is written as it stands.
        return "$year-${two(month)}-${two(day)}T${two(secOfDay / 3600L)}:${two(secOfDay % 3600L / 60L)}:${two(secOfDay % 60L)}Z"
    }

    /** A coordinate written to six decimal places. */
    private fun six(v: Double): String {
        // Rounding to millionths first lets the text be built with integer maths. The sign is
        // handled separately so that -0.5 is written as "-0.500000" rather than losing its minus
        // sign.
        val micro = (v * 1e6).roundToLong()
        val sign = if (micro < 0) "-" else ""
        val a = abs(micro)
        return "$sign${a / 1_000_000}.${(a % 1_000_000).toString().padStart(6, '0')}"
    }

    /**
     * For example, 7 gives still-007.jpg; numbers above 999 simply get wider.
     */
    fun stillName(n: Int) = "still-${n.toString().padStart(3, '0')}.jpg"

    /** Escape text for the summary page. */
    private fun esc(s: String) = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    // ── Reading a manifest back ────────────────────────────────────────────

    internal fun read(manifestText: String): JsonObject? =
        try { json.parseToJsonElement(manifestText).jsonObject } catch (e: Exception) { null }

    /**
     * A JSON null, a missing key or a non-primitive value gives "". Numbers and booleans come back
     * as their text.
     */
    private fun str(obj: JsonObject, k: String): String = (obj[k] as? JsonPrimitive)?.let { p ->
        if (p.isString) p.content else p.content.takeIf { it != "null" }
    } ?: ""

    /**
     * Any primitive whose text parses is accepted, including quoted numbers; anything else gives
     * null.
     */
    private fun num(obj: JsonObject, k: String): Double? = (obj[k] as? JsonPrimitive)?.content?.toDoubleOrNull()

    /**
     * Falls back to an empty object, so later lookups yield empty defaults instead of failing.
     */
    private fun obj(obj: JsonObject, k: String): JsonObject = obj[k] as? JsonObject ?: JsonObject(emptyMap())

    /** The files the manifest claims are in the pack. */
    fun listedPaths(manifestText: String): List<String> {
        // Unparseable text or a missing "files" array gives an empty list; entries without a
        // primitive path are skipped.
        val files = read(manifestText)?.get("files") as? JsonArray ?: return emptyList()
        return files.mapNotNull { f ->
            ((f as? JsonObject)?.get("path") as? JsonPrimitive)?.content
        }
    }

    /** Whether the pack still awaits a clip. */
    fun pendingIn(manifestText: String): Boolean =
        (read(manifestText)?.get("pendingSegment") as? JsonPrimitive)?.content == "true"

    /**
     * The HTML summary of a pack. Text fields are escaped before they enter the markup; the stills
     * are linked by the paths listed in the manifest.
     */
    fun summaryHtml(manifestText: String, t: Translator): String {
        // A manifest that cannot be parsed still produces a page, with empty fields.
        val m = read(manifestText) ?: JsonObject(emptyMap())
        val ctx = obj(m, "context")
        val incident = obj(m, "incident")
        val device = obj(m, "device")
        val files = (m["files"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

        val s = StringBuilder(4096)
        val title = t("app.pack.title")
        s.append("<!doctype html><html lang=\"").append(esc(str(ctx, "lang").ifEmpty { "en" })).append("\"><head>")
            .append("<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            .append("<title>").append(esc(title)).append("</title>")
            .append("<style>body{font:15px/1.5 system-ui,sans-serif;margin:0 auto;padding:20px;max-width:880px;color:#111}")
            .append("h1{font-size:22px}h2{font-size:16px;margin-top:22px;border-bottom:1px solid #ccc;padding-bottom:4px}")
            .append("table{border-collapse:collapse;width:100%;font-size:13px}td,th{border:1px solid #ddd;padding:5px 7px;text-align:left;vertical-align:top;word-break:break-all}")
            .append(".g{display:grid;grid-template-columns:repeat(auto-fill,minmax(180px,1fr));gap:8px}")
            .append(".g img{width:100%;border-radius:6px;border:1px solid #ccc}")
            .append(".n{color:#555;font-size:13px}.b{background:#fff3cd;border:1px solid #e6c200;padding:8px 10px;border-radius:6px}</style></head><body>")

        s.append("<h1>").append(esc(title)).append("</h1><table>")
        // The key is always escaped; the value is escaped unless raw is set.
        fun row(k: String, v: String, raw: Boolean = false) {
            s.append("<tr><th>").append(esc(k)).append("</th><td>").append(if (raw) v else esc(v)).append("</td></tr>")
        }
        row(t("app.pack.when"), str(incident, "startedUtc") + " (UTC)")
        val lat = num(ctx, "lat"); val lon = num(ctx, "lon")
        // The map link row appears only when both coordinates are present.
        if (lat != null && lon != null) {
            // For example, an accuracy of 12.6 is shown as " (±13 m)".
            val acc = num(ctx, "accuracyM")?.let { " (±${it.roundToLong()} m)" } ?: ""
            // The & is written as &amp; because this row goes in raw.
            row(t("app.pack.where"), "<a href=\"https://www.openstreetmap.org/?mlat=${six(lat)}&amp;mlon=${six(lon)}#map=18/${six(lat)}/${six(lon)}\">${six(lat)}, ${six(lon)}</a>$acc", raw = true)
        }
        num(ctx, "speedKmh")?.let { row(t("app.pack.speed"), "${it.roundToLong()} km/h") }
        num(ctx, "headingDeg")?.let { row(t("app.pack.heading"), "${it.roundToLong()}°") }
        // Any reason other than "impact" is shown as manual.
        row(t("app.pack.reason"), t(if (str(incident, "reason") == "impact") "app.pack.reasonImpact" else "app.pack.reasonManual"))
        if (str(ctx, "plate").isNotEmpty()) row(t("app.pack.plate"), str(ctx, "plate"))
        (ctx["plateCandidates"] as? JsonArray)?.let { arr ->
            val shown = arr.mapNotNull { (it as? JsonObject)?.let { o -> str(o, "plate").takeIf(String::isNotEmpty) } }.ifEmpty { null }
            // Empty reads are dropped, and no row is written when none remain.
            shown?.let { row(t("app.pack.plateReads"), it.joinToString(", ")) }
        }
        if (str(ctx, "notes").isNotEmpty()) row(t("app.pack.notes"), str(ctx, "notes"))
        // Missing device fields become empty strings, leaving gaps in this line.
        row(t("app.pack.device"), "${str(device, "manufacturer")} ${str(device, "model")} · Android ${str(device, "android")} · ${str(device, "appVersion")}")
        row(t("app.pack.key"), str(device, "keyId"))
        s.append("</table>")

        // This is the same test as pendingIn, because the manifest writes pendingSegment as a
        // boolean.
        if ((m["pendingSegment"] as? JsonPrimitive)?.content == "true") {
            s.append("<p class=\"b\">").append(esc(t("app.pack.pending"))).append("</p>")
        }

        s.append("<h2>").append(esc(t("app.pack.pictures"))).append("</h2><div class=\"g\">")
        // Only files of kind "still" go into the gallery, each linked by its escaped path.
        files.filter { str(it, "kind") == "still" }.forEach { f ->
            s.append("<a href=\"").append(esc(str(f, "path"))).append("\"><img loading=\"lazy\" src=\"")
                .append(esc(str(f, "path"))).append("\" alt=\"\"></a>")
        }
        s.append("</div>")

        s.append("<h2>").append(esc(t("app.pack.files"))).append("</h2><table><tr><th>")
            .append(esc(t("app.pack.file"))).append("</th><th>").append(esc(t("app.pack.size"))).append("</th><th>SHA-256</th></tr>")
        // Every listed file gets a row; the size is the text of its "bytes" value.
        files.forEach { f ->
            s.append("<tr><td>").append(esc(str(f, "path"))).append("</td><td>")
                .append(esc(str(f, "bytes"))).append("</td><td>").append(esc(str(f, "sha256"))).append("</td></tr>")
        }
        s.append("</table>")

        s.append("<h2>").append(esc(t("app.pack.verify"))).append("</h2><p class=\"n\">")
            .append(esc(t("app.pack.verifyText"))).append("</p>")

        s.append("<p class=\"n\">").append(esc(t("app.pack.statement"))).append("</p>")
        s.append("</body></html>")
        return s.toString()
    }

    // ── Building a manifest ────────────────────────────────────────────────

    /** The manifest as pretty-printed JSON. */
    fun manifest(
        meta: IncidentMeta,
        createdMs: Long,
        context: PackContext,
        device: PackDevice,
        files: List<PackFile>,
        pending: Boolean,
    ): String {
        // Keys are written in the order they are added here.
        val o = buildJsonObject {
            put("schema", SCHEMA)
            put("id", meta.id)
            put("createdMs", createdMs)
            put("createdUtc", utc(createdMs))
            put("incident", buildJsonObject {
                put("startedMs", meta.startedMs)
                put("startedUtc", utc(meta.startedMs))
                put("reason", meta.reason)
                put("stillsAvailable", meta.stillsAvailable)
            })
            // The context is encoded exactly as given; clamping happens only in context().
            put("context", pretty.encodeToJsonElement(PackContext.serializer(), context))
            put("device", pretty.encodeToJsonElement(PackDevice.serializer(), device))
            put("files", pretty.encodeToJsonElement(ListSerializer(PackFile.serializer()), files))
            put("pendingSegment", pending)
            put("statement", STATEMENT)
        }
        // The object is encoded as indented JSON through the pretty codec.
        return pretty.encodeToString(JsonObject.serializer(), o)
    }

    /** The incident meta as JSON. */
    fun metaToText(m: IncidentMeta) = json.encodeToString(IncidentMeta.serializer(), m)
    /**
     * Null or malformed text gives null instead of an exception.
     */
    fun metaFromText(text: String?): IncidentMeta? =
        text?.let { try { json.decodeFromString(IncidentMeta.serializer(), it) } catch (e: Exception) { null } }

    /** The pack context as JSON. */
    fun contextToText(c: PackContext) = json.encodeToString(PackContext.serializer(), c)

    /**
     * The context read from text, or the default one. Everything is clamped, and the language
     * must be one that exists.
     */
    fun context(text: String?): PackContext {
        // Null or malformed text falls back to a default PackContext, which is then normalised
        // like any other.
        val c = text?.let {
            try { json.decodeFromString(PackContext.serializer(), it) } catch (e: Exception) { null }
        } ?: PackContext()
        // Each plate is upper-cased with the root locale and reduced to letters and digits, up to
        // 16 of them. An unknown source becomes "still", and the score is rounded to two decimals
        // (0.876 → 0.88). Empty plates are removed before the limit of six is applied.
        val plateCandidates = c.plateCandidates.map {
            PlateCandidate(
                plate = it.plate.uppercase(Locale.ROOT).filter { ch -> ch.isLetterOrDigit() }.take(16),
                source = if (it.source in listOf("live", "still", "both")) it.source else "still",
                score = (it.score * 100).roundToLong() / 100.0,
            )
        }.filter { it.plate.isNotEmpty() }.take(6)
        // Out-of-range coordinates become null, which hides the map row in the summary. An
        // unsupported language falls back to "en".
        return c.copy(
            lat = c.lat?.takeIf { it in -90.0..90.0 },
            lon = c.lon?.takeIf { it in -180.0..180.0 },
            plate = c.plate.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(16),
            notes = c.notes.trim().take(500),
            lang = c.lang.takeIf { it in listOf("en", "ms", "zh", "ta") } ?: "en",
            plateCandidates = plateCandidates,
        )
    }
}
