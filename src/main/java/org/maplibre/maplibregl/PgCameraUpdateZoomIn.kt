/*
 * Models a fixed one-step zoom-in that carries no values, so it travels as an empty list.
 */
package org.maplibre.maplibregl

/** Camera update that zooms in by one level. */
class PgCameraUpdateZoomIn : PgCameraUpdate() {
  companion object {
    /**
     * The list's contents are ignored, and a fresh instance is returned for any input.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateZoomIn {
      return PgCameraUpdateZoomIn()
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    // Once the class check passes, any two instances count as equal, which matches the class-only
    // hashCode.
    return other is PgCameraUpdateZoomIn
  }
  override fun hashCode(): Int = javaClass.hashCode()
  override fun toString(): String = "PgCameraUpdateZoomIn()"
}
