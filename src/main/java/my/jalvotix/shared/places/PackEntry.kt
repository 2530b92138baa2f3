package my.jalvotix.shared.places

import my.jalvotix.shared.geo.LatLon

/** One pack entry. */
data class PackEntry(
    val id: String,
    val bbox: List<Double>,    // [minLat, minLon, maxLat, maxLon]
    val file: String,
    val bytes: Long,
    val sha256: String,
) {
    /** Whether this pack's coverage box includes [p]. */
    fun covers(p: LatLon): Boolean =
        p.lat >= bbox[0] && p.lat <= bbox[2] && p.lon >= bbox[1] && p.lon <= bbox[3]
}
