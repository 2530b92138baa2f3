package my.jalvotix.shared.places

import kotlin.math.roundToInt

import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.project

/**
 * Along -- projects pack places onto a route line and finds the ones ahead of a position
 * along it.
 */
object Along {

    /** Detour tolerance (m) per category; categories not listed use 100 m. */
    val CORRIDOR: Map<String, Int> = mapOf("RestStop" to 350, "Fuel" to 150, "EvCharger" to 150, "SpeedCamera" to 45)

    /** Rest stops within this many meters of each other along the route collapse into one. */
    const val REST_MERGE_METERS: Int = 600

    /** How far (m) a place must be past the projected position to count as ahead. */
    const val PASSED_METERS: Int = 25

    /**
     * Pack places of the given categories near the line, each with its distance along the line
     * and its offset from it (m), named in [language] with a fallback to the other names. Kept
     * only within the category's corridor, sorted along the route, with rest stops closer than
     * [REST_MERGE_METERS] merged into the one nearest the line.
     */
    fun placesAlong(
        pack: PlacePack,
        line: Line?,
        categories: List<String>,
        language: String = "en",
    ): List<AlongPlace> {
        if (pack.packs.isEmpty() || line == null || line.points.isEmpty() || categories.isEmpty()) {
            return emptyList()
        }
        // The box is sized by the widest corridor among the requested categories, and each place
        // is checked against its own corridor later.
        val wide = categories.maxOf { CORRIDOR[it] ?: 100 }
        // The code counts 111,000 m per degree of latitude and adds a fixed 0.002° margin, so a
        // 350 m corridor gives about 0.00515°.
        val dLat = wide / 111_000.0 + 0.002
        val lats = line.points.map { it.lat }
        val (minLat, maxLat) = (lats.min() - dLat) to (lats.max() + dLat)
        val lons = line.points.map { it.lon }
        val dLon = dLat * 1.1
        val (minLon, maxLon) = (lons.min() - dLon) to (lons.max() + dLon)
        val out = ArrayList<AlongPlace>()
        val seen = HashSet<String>()
        for (file in pack.packs) {
            for (category in categories) {
                // A category's index in the file's list is the kind code its places carry, and
                // files without the category are skipped.
                val kind = file.categories.indexOf(category)
                if (kind < 0) continue
                val tolerance = CORRIDOR[category] ?: 100
                file.places.forEach { place ->
                    if (place.kind != kind) return@forEach
                    if (place.lat < minLat || place.lat > maxLat
                        || place.lon < minLon || place.lon > maxLon) return@forEach
                    // The same category at exactly the same coordinates is taken once, from the
                    // first pack that lists it.
                    if (!seen.add("$category|${place.lat}|${place.lon}")) return@forEach
                    val projection = project(line, LatLon(place.lat, place.lon), 0)
                    if (projection.offset > tolerance) return@forEach
                    // An empty name falls back to en, then ms, then zh, and can still end up
                    // empty.
                    val localized = when (language) {
                        "ms" -> place.ms
                        "zh" -> place.zh
                        else -> place.en
                    }.ifEmpty { place.en.ifEmpty { place.ms.ifEmpty { place.zh } } }
                    out += AlongPlace(category, place.lat, place.lon, localized,
                        projection.distanceAlong.roundToInt(), projection.offset.roundToInt())
                }
            }
        }
        // This sort is required because merging compares each place only with the last one kept.
        out.sortBy { it.at }
        // REST stops close together along the route -> one stop, the nearest to the line wins.
        val merged = ArrayList<AlongPlace>()
        for (place in out) {
            val prev = merged.lastOrNull()
            // Only consecutive rest stops merge, and another category between them splits the run.
            // Gaps are measured from the stop kept so far.
            if (prev != null && place.category == "RestStop" && prev.category == "RestStop"
                && place.at - prev.at < REST_MERGE_METERS) {
                if (place.offset < prev.offset) merged[merged.size - 1] = place
                continue
            }
            merged += place
        }
        return merged
    }

    /** The first place (optionally of one category) more than [PASSED_METERS] ahead of
     * [along], or null. */
    fun nextAhead(
        places: List<AlongPlace>,
        along: Double,
        category: String? = null,
    ): Ahead? {
        // The first match is the nearest only when places are sorted along the route, as
        // placesAlong returns them.
        val hit = places.firstOrNull { p ->
            (category == null || p.category == category) && p.at - along > PASSED_METERS
        } ?: return null
        return Ahead(hit, (hit.at - along).roundToInt())
    }

    /**
     * All places (optionally of one category) more than [PASSED_METERS] ahead of [along], in
     * list order, at most [limit] of them.
     */
    fun allAhead(
        places: List<AlongPlace>,
        along: Double,
        category: String? = null,
        limit: Int = 50,
    ): List<Ahead> =
        places.filter { (category == null || it.category == category) && it.at - along > PASSED_METERS }
            .take(limit)
            .map { Ahead(it, (it.at - along).roundToInt()) }
}
