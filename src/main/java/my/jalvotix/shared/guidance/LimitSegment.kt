package my.jalvotix.shared.guidance

/**
 * One span with a constant speed limit, from [from] to [to], with the limit in km/h ([kph]).
 */
data class LimitSegment(
    val from: Double,
    val to: Double,
    val kph: Int,
)
