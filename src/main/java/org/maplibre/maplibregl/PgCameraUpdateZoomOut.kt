/*
 * Models a fixed one-step zoom-out that carries no values, so it travels as an empty list.
 */
package org.maplibre.maplibregl

/** Camera update that zooms out by one level. */
class PgCameraUpdateZoomOut : PgCameraUpdate() {
  companion object {
    /**
     * The list's contents are never read, so even a non-empty list yields a plain instance.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateZoomOut {
      return PgCameraUpdateZoomOut()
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
    // With no fields, the class check alone decides equality, which matches the class-only
    // hashCode.
    return other is PgCameraUpdateZoomOut
  }
  override fun hashCode(): Int = javaClass.hashCode()
  override fun toString(): String = "PgCameraUpdateZoomOut()"
}
