/*
 * Wraps an optional bounds value for the channel. fromList reads index 0, and toList always
 * returns a one-element list, so null bounds travel as [null] and decode back to null.
 */
package org.maplibre.maplibregl

/** Bounds the camera target is held in; null bounds lift the limit. */
data class PgCameraTargetBounds (
  val bounds: PgLatLngBounds? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraTargetBounds {
      // The nullable cast lets a null entry through, but a non-null value of another type still
      // throws.
      val bounds = pigeonVar_list[0] as PgLatLngBounds?
      return PgCameraTargetBounds(bounds)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      bounds,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraTargetBounds
    return MessagesPigeonUtils.deepEquals(this.bounds, that.bounds)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bounds)
    return result
  }
}
