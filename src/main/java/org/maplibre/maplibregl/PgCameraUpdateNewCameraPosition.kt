/*
 * Wraps a whole camera position in a one-element list. The nested PgCameraPosition sits in that
 * slot as an object and is not flattened into its four values.
 */
package org.maplibre.maplibregl

/** Camera update that moves to a whole camera position. */
data class PgCameraUpdateNewCameraPosition (
  val cameraPosition: PgCameraPosition
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateNewCameraPosition {
      // The cast does not rebuild the position from a list: index 0 must already hold a decoded
      // PgCameraPosition, or the call throws.
      val cameraPosition = pigeonVar_list[0] as PgCameraPosition
      return PgCameraUpdateNewCameraPosition(cameraPosition)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      cameraPosition,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateNewCameraPosition
    return MessagesPigeonUtils.deepEquals(this.cameraPosition, that.cameraPosition)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.cameraPosition)
    return result
  }
}
