/*
 * Models a camera update that tilts to one absolute angle and travels as a one-item list. fromList
 * and toList share index 0, and equality and hashing go through MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/** Camera update that tilts the camera to the given angle. */
data class PgCameraUpdateTiltTo (
  val tilt: Double
) : PgCameraUpdate() {
  companion object {
    /**
     * Index 0 must hold a non-null Double. Otherwise the cast throws, and no default tilt is used.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateTiltTo {
      val tilt = pigeonVar_list[0] as Double
      return PgCameraUpdateTiltTo(tilt)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      tilt,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateTiltTo
    return MessagesPigeonUtils.deepEquals(this.tilt, that.tilt)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    // The result is the class hash times 31 plus the hash of tilt.
    result = 31 * result + MessagesPigeonUtils.deepHash(this.tilt)
    return result
  }
}
