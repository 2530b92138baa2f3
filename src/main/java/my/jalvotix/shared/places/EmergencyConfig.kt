package my.jalvotix.shared.places

/**
 * An emergency config: global fallback numbers, a radius and the countries matched by position
 * ([Emergency.numbersFor]).
 */
data class EmergencyConfig(
    /** Global numbers by call key (police | ambulance | fire | general) → cleaned number. */
    val numbers: Map<String, String>,
    /** Radius in km. */
    val radiusKm: Double,
    /** Countries, in matching order. */
    val countries: List<EmergencyCountry>,
)
