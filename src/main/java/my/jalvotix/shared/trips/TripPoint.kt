package my.jalvotix.shared.trips

/** A sampled GPS fix of a trip (polyline point). */
data class TripPoint(
    val lat: Double,
    val lon: Double,
    val t: Long? = null,
    val speed: Double? = null,
    val heading: Double? = null,
    val acc: Double? = null,
)
