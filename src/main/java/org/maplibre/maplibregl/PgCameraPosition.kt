/*
 * Carries a camera position as four values that cross the channel as a flat list: fromList
 * rebuilds it from indexes 0 to 3 and toList writes them back in the same order (bearing, target,
 * tilt, zoom), so the two methods must change together.
 */
package org.maplibre.maplibregl

/** Camera position: bearing, target, tilt and zoom. */
data class PgCameraPosition (
  val bearing: Double,
  val target: PgLatLng,
  val tilt: Double,
  val zoom: Double
) {
  companion object {
    /**
     * Each cast throws on a missing, null or wrongly typed entry: an Int in a Double slot fails
     * rather than widening, and a raw list in slot 1 is not decoded into a PgLatLng. Entries past
     * index 3 are ignored.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgCameraPosition {
      val bearing = pigeonVar_list[0] as Double
      val target = pigeonVar_list[1] as PgLatLng
      val tilt = pigeonVar_list[2] as Double
      val zoom = pigeonVar_list[3] as Double
      return PgCameraPosition(bearing, target, tilt, zoom)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      bearing,
      target,
      tilt,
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
    val that = other as PgCameraPosition
    return MessagesPigeonUtils.deepEquals(this.bearing, that.bearing) &&
      MessagesPigeonUtils.deepEquals(this.target, that.target) &&
      MessagesPigeonUtils.deepEquals(this.tilt, that.tilt) &&
      MessagesPigeonUtils.deepEquals(this.zoom, that.zoom)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bearing)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.target)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.tilt)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.zoom)
    return result
  }
}
