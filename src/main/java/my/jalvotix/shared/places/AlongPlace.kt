package my.jalvotix.shared.places

/**
 * A named place along a route: its [category], position, [name], the route point [at] it belongs to and its
 * [offset].
 */
data class AlongPlace(
    val category: String,
    val lat: Double,
    val lon: Double,
    val name: String,
    val at: Int,
    val offset: Int,
)
