package my.jalvotix.shared.places

/** The air card the UI renders: band, label, AQI line, detail lines, source key, place line
 * and credits. */
data class AirCard(
    val band: String,
    val label: String,
    val aqiText: String?,
    val details: List<String>,
    val sourceKey: String?,
    val place: String?,
    val credits: List<String>,
)
