/*
 * Models a camera update that sets an absolute zoom level, carried as a one-item list. fromList
 * and toList agree on index 0, and equality and hashing use MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/** Camera update that sets the zoom to the given level. */
data class PgCameraUpdateZoomTo  (
  val zoom: Double,
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateZoomTo {
      // Index 0 must be a non-null Double, or the cast throws. Nothing checks that the level falls
      // within a range.
      val zoom = pigeonVar_list[0] as Double
      return PgCameraUpdateZoomTo(zoom)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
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
    val that = other as PgCameraUpdateZoomTo
    return MessagesPigeonUtils.deepEquals(this.zoom, that.zoom)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    // The result is the class hash times 31 plus the hash of zoom, so equal zooms give equal
    // hashes.
    result = 31 * result + MessagesPigeonUtils.deepHash(this.zoom)
    return result
  }
}
