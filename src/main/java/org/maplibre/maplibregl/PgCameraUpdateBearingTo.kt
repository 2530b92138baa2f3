/*
 * Holds one bearing and round-trips it through index 0 of a one-element list in both fromList and
 * toList.
 */
package org.maplibre.maplibregl

/** Camera update that turns the camera to a bearing. */
data class PgCameraUpdateBearingTo (
  val bearing: Double
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateBearingTo {
      // A null, missing or non-Double entry, such as a boxed Int, makes this cast throw, so the
      // bearing must arrive as a Double.
      val bearing = pigeonVar_list[0] as Double
      return PgCameraUpdateBearingTo(bearing)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      bearing,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateBearingTo
    return MessagesPigeonUtils.deepEquals(this.bearing, that.bearing)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bearing)
    return result
  }
}
