package my.jalvotix.shared.places

/**
 * Parsed place-conditions card, built by [Environment].
 */
data class PlaceConditions(
    val weather: WeatherCard?,
    val air: AirCard?,
    val warnings: List<WarningLine>,
)
