/*
 * Pairs a target point with a zoom level, stored at indexes 0 and 1 of the channel list in both
 * directions.
 */
package org.maplibre.maplibregl

/** Camera update that centres the camera on a point at a zoom. */
data class PgCameraUpdateNewLatLngZoom (
  val latLng: PgLatLng,
  val zoom: Double
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateNewLatLngZoom {
      val latLng = pigeonVar_list[0] as PgLatLng
      // The zoom slot must hold a Double; a whole number boxed as an Int fails this cast rather
      // than being widened.
      val zoom = pigeonVar_list[1] as Double
      return PgCameraUpdateNewLatLngZoom(latLng, zoom)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      latLng,
      zoom,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateNewLatLngZoom
    return MessagesPigeonUtils.deepEquals(this.latLng, that.latLng) &&
      MessagesPigeonUtils.deepEquals(this.zoom, that.zoom)
  }
  /**
   * For class hash h, the result is (h*31 + hash(latLng))*31 + hash(zoom), and Int arithmetic
   * wraps on overflow.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.latLng)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.zoom)
    return result
  }
}
