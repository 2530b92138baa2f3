/*
 * Holds one target point and round-trips it through index 0 of a one-element list.
 */
package org.maplibre.maplibregl

/** Camera update that centres the camera on a point. */
data class PgCameraUpdateNewLatLng (
  val latLng: PgLatLng
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateNewLatLng {
      // Throws when index 0 is missing, null or not already a PgLatLng, because a raw list in this
      // slot is not decoded here.
      val latLng = pigeonVar_list[0] as PgLatLng
      return PgCameraUpdateNewLatLng(latLng)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      latLng,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateNewLatLng
    return MessagesPigeonUtils.deepEquals(this.latLng, that.latLng)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.latLng)
    return result
  }
}
