package my.jalvotix.shared.places

import my.jalvotix.shared.geo.LatLon

/** A decoded region pack. */
class PackFile(
    val bbox: List<Double>?,     // [minLat, minLon, maxLat, maxLon]
    val categories: List<String>,
    val places: List<PackPlace>,
) {
    /** A pack without a box covers every point. */
    fun covers(p: LatLon): Boolean =
        bbox == null ||
            p.lat >= bbox[0] && p.lat <= bbox[2] && p.lon >= bbox[1] && p.lon <= bbox[3]
}
