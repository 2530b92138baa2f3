package my.jalvotix.shared.places

/**
 * One place result, in a platform-free shape (no Android Location / NSObject types). The shared
 * composables map this to their own display model.
 */
data class PlaceHit(
  val name: String,
  val subtitle: String?,
  val category: String,
  val lat: Double,
  val lon: Double,
  val distanceMeters: Int?,
)
