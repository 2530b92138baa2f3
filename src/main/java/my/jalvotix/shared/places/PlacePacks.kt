/*
 * Parses versioned JSON for place packs into typed values and folds free text into a
 * search-friendly form. parseManifest keeps only pack entries whose sha256, file name and
 * four-number bbox pass their checks, and packsFor narrows those entries to packs covering at
 * least one given spot. parsePack reads one pack's category names and positional place rows. On
 * malformed JSON or a version other than FORMAT_VERSION, the parsers return an empty list or null
 * instead of throwing.
 */
package my.jalvotix.shared.places

import java.util.regex.Pattern
import my.jalvotix.shared.geo.LatLon
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object PlacePacks {

    const val FORMAT_VERSION = 1

    const val SEARCH_ENOUGH = 5

    /**
     * Paired by index with PLAIN, so both strings must keep the same length and order: 'é' sits at
     * index 19 here and PLAIN[19] is 'e'.
     */
    private const val ACCENTED =
        "ÀÁÂÃÄÅàáâãäåÇçÈÉÊËèéêëÌÍÎÏìíîïÑñÒÓÔÕÖØòóôõöøÙÚÛÜùúûüÝýÿ"

    private const val PLAIN =
        "AAAAAAaaaaaaCcEEEEeeeeIIIIiiiiNnOOOOOOooooooUUUUuuuuYyy"

    /** One-to-one fold for the Latin-1 accented range; everything else untouched (emoji, kana...). */
    private fun fold(c: Char): Char {
        // Characters outside ACCENTED give -1 and are returned unchanged.
        val i = ACCENTED.indexOf(c)
        return if (i >= 0) PLAIN[i] else c
    }

    /** Combining diacritical marks — stripped, never turned into separators. */
    private fun isMark(c: Char) = c in '\u0300'..'\u036F'

    /** Lowercased, accent-folded letters and digits, separated by single spaces. */
    fun normalize(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val sb = StringBuilder()
        // The separator is held back until the next kept character, so runs of separators collapse
        // to one space and none lead or trail: "  Café—Noir! " becomes "cafe noir".
        var pendingSpace = false
        for (c in text) {
            val folded = fold(c)
            if (folded.isLetterOrDigit()) {
                if (pendingSpace && sb.isNotEmpty()) sb.append(' ')
                pendingSpace = false
                sb.append(folded.lowercaseChar())
            } else if (!isMark(c)) {
                // Unicode boundary: emoji & symbols → space. Combining marks are skipped.
                pendingSpace = true
            }
        }
        return sb.toString()
    }

    // ---- Manifest parsing (tolerant) -----------------------------------------------------------

    fun parseManifest(text: String): List<PackEntry> {
        return try {
            // jsonObject throws when the root is not an object; the catch below turns that into an
            // empty list.
            val root = Json.parseToJsonElement(text).jsonObject
            val version = (root["version"] as? JsonPrimitive)?.intOrNull
            if (version != FORMAT_VERSION) return emptyList()
            val packs = root["packs"] as? JsonArray ?: return emptyList()
            packs.mapNotNull { element ->
                val entry = element as? JsonObject ?: return@mapNotNull null
                // JsonNull is a JsonPrimitive whose content reads "null", so it is mapped to null
                // explicitly.
                fun str(key: String): String? =
                    (entry[key] as? JsonPrimitive)?.let { p -> if (p is JsonNull) null else p.content }
                // Exactly 64 lowercase hex characters; uppercase digests drop the entry.
                val sha256 = str("sha256")
                    ?.takeIf { Pattern.compile("^[a-f0-9]{64}$").matcher(it).matches() }
                    ?: return@mapNotNull null
                // Accepts "places.json" or names like "places-west-1.json", which excludes slashes
                // and dots in the suffix.
                val file = str("file")
                    ?.takeIf { Pattern.compile("^places(-[a-z0-9-]{1,30})?\\.json$").matcher(it).matches() }
                    ?: return@mapNotNull null
                // A missing id falls back to the file name. A JsonNull value counts as missing.
                PackEntry(
                    id = str("id") ?: file,
                    bbox = bbox(entry["bbox"]) ?: return@mapNotNull null,
                    file = file,
                    bytes = (entry["bytes"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    sha256 = sha256,
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun bbox(e: Any?): List<Double>? {
        // Non-numeric items are dropped before the size check, so [1,"x",2,3,4] still passes as
        // four numbers.
        val arr = (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull() } ?: return null
        return if (arr.size != 4) null else arr
    }

    // ---- Pack selection -----------------------------------------------------------------------

    fun packsFor(entries: List<PackEntry>, spots: List<LatLon>): List<PackEntry> =
        entries.filter { pack -> spots.any { pack.covers(it) } }

    // ---- Pack file parsing --------------------------------------------------------------------

    fun parsePack(text: String): PackFile? {
        return try {
            val root = Json.parseToJsonElement(text).jsonObject
            val version = (root["version"] as? JsonPrimitive)?.intOrNull
            if (version != FORMAT_VERSION) return null
            // Missing or non-array categories and places become empty lists rather than failing
            // the pack.
            val catArr = root["categories"] as? JsonArray ?: emptyList<JsonElement>()
            val cat = catArr.mapNotNull { (it as? JsonPrimitive)?.let { p -> if (p is JsonNull) null else p.content } }

            val placeArr = root["places"] as? JsonArray ?: emptyList<JsonElement>()
            val places = placeArr.mapNotNull { el ->
                val r = el as? JsonArray ?: return@mapNotNull null
                // Rows are positional: indexes 0 to 2 must be numbers or the row is skipped, and
                // toInt truncates, so 2.9 becomes 2.
                fun d(i: Int): Double? = (r.getOrNull(i) as? JsonPrimitive)?.content?.toDoubleOrNull()
                fun s(i: Int): String =
                    (r.getOrNull(i) as? JsonPrimitive)?.let { p -> if (p is JsonNull) null else p.content } ?: ""
                PackPlace(
                    d(0) ?: return@mapNotNull null,
                    d(1) ?: return@mapNotNull null,
                    (d(2) ?: return@mapNotNull null).toInt(),
                    d(3)?.toInt() ?: 0,
                    s(4),
                    s(5),
                    s(6),
                    s(7),
                    s(8),
                )
            }
            // Unlike in the manifest, an invalid bbox here leaves the pack valid, with bbox set to
            // null.
            PackFile(bbox = bbox(root["bbox"]), categories = cat, places = places)
        } catch (e: Exception) {
            null
        }
    }
}
