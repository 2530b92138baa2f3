package my.jalvotix.shared.guidance

/** Transit boarding detail: line, headsign, number of stops and boarding stop. */
data class TransitInfo(
    val line: String,
    val headsign: String? = null,
    val stops: Int? = null,
    val from: String? = null,
)
