package my.jalvotix.shared.places

/** One decoded place record. */
data class PackPlace(
    val lat: Double,
    val lon: Double,
    val kind: Int,
    val rank: Int,
    val en: String,
    val ms: String,
    val zh: String,
    val address: String,
    val words: String,
)
