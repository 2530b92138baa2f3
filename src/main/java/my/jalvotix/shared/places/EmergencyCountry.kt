package my.jalvotix.shared.places

/**
 * Matched by [Emergency.numbersFor] when any area, edges included, contains the position.
 */
data class EmergencyCountry(
    val name: String,
    // Bounding boxes: latMin, lonMin, latMax, lonMax.
    val areas: List<List<Double>>,
    val numbers: Map<String, String>,
)
