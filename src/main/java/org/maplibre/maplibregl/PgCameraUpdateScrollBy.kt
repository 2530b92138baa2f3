/*
 * Models a camera update that moves the map by a screen offset, carried across the message
 * boundary as a two-item list. fromList reads the same positions that toList writes, and equality
 * and hashing pass each field to MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/** Camera update that scrolls the map by a screen offset. */
data class PgCameraUpdateScrollBy (
  val dx: Double,
  val dy: Double

) : PgCameraUpdate() {
  companion object {
    /**
     * Reads dx from index 0 and dy from index 1. A shorter list, a null entry or a non-Double
     * entry makes the lookup or cast throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateScrollBy {
      val dx = pigeonVar_list[0] as Double
      val dy = pigeonVar_list[1] as Double
      return PgCameraUpdateScrollBy(dx, dy)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      dx,
      dy,
    )
  }
  override fun equals(other: Any?): Boolean {
    // The exact-class check means an object of any other update type is never equal to this one,
    // even when its values match.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateScrollBy
    return MessagesPigeonUtils.deepEquals(this.dx, that.dx) && MessagesPigeonUtils.deepEquals(this.dy, that.dy)
  }
  override fun hashCode(): Int {
    // The hash is seeded with the class hash, then each field is folded in by multiplying by 31
    // and adding.
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.dx)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.dy)
    return result
  }
}
