/*
 * Represents one latitude/longitude pair that travels as the two-element list [latitude,
 * longitude].
 */
package org.maplibre.maplibregl

/** Geographic lat/lng pair. */
data class PgLatLng (
  val latitude: Double,
  val longitude: Double
)
{
  fun toList(): List<Any?> {
    return listOf(
      latitude,
      longitude, 
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val latLng = other as PgLatLng
    return MessagesPigeonUtils.deepEquals(latitude, latLng.latitude) &&
      MessagesPigeonUtils.deepEquals(longitude, latLng.longitude)
  }
  /**
   * Seeds with the class hash and folds in each field after multiplying the running total by 31,
   * so swapping latitude and longitude changes which value gets multiplied.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(latitude)
    result = 31 * result + MessagesPigeonUtils.deepHash(longitude)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgLatLng {
      // Each slot must already be a Double; an integer value in the list fails the cast.
      val latitude = pigeonVar_list[0] as Double
      val longitude = pigeonVar_list[1] as Double
      return PgLatLng(latitude, longitude)
    }
  }
}
