/*
 * Carries an x,y screen point as a two-element list, with x at index 0 and y at index 1 in both
 * directions.
 */
package org.maplibre.maplibregl

/** A point on the map view, in logical pixels. */
data class PgScreenPoint (
  val x: Double,
  val y: Double
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgScreenPoint {
      val x = pigeonVar_list[0] as Double
      val y = pigeonVar_list[1] as Double
      return PgScreenPoint(x, y)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      x,
      y,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgScreenPoint
    return MessagesPigeonUtils.deepEquals(this.x, that.x) &&
      MessagesPigeonUtils.deepEquals(this.y, that.y)
  }
  /**
   * Computes (c*31 + hx)*31 + hy from the class hash c and the field hashes hx and hy. With c=1,
   * hx=2 and hy=3 that is (31+2)*31+3 = 1026, and any overflow wraps.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.x)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.y)
    return result
  }
}
