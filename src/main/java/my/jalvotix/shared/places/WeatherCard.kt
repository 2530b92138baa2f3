package my.jalvotix.shared.places

/**
 * A weather card ready for display.
 */
data class WeatherCard(
    val condition: String,
    val temp: String,
    val conditionText: String,       // second line
    val details: List<String>,
    val sourceKey: String?,
    val place: String?,
)
