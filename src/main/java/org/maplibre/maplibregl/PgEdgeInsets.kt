/*
 * Holds the four edge insets of the map view and travels as a four-item list. fromList and toList
 * share one fixed index order, and equality and hashing compare all four values through
 * MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/** Insets on each edge of the map view. */
data class PgEdgeInsets  (
  val top: Double,
  val left: Double,
  val bottom: Double,
  val right: Double

) {
  companion object {
    /**
     * The order is top 0, left 1, bottom 2, right 3, which is not clockwise. Swapping entries
     * would put the bottom inset on the left edge, for example.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgEdgeInsets {
      val top = pigeonVar_list[0] as Double
      val left = pigeonVar_list[1] as Double
      val bottom = pigeonVar_list[2] as Double
      val right = pigeonVar_list[3] as Double
      return PgEdgeInsets(top, left, bottom, right)
    }
  }
  fun toList(): List<Any?> {
    // This must keep the same top, left, bottom, right order that fromList reads, so a list sent
    // out comes back as an equal object.
    return listOf(
      top,
      left,
      bottom,
      right,
    )
  }
  override fun equals(other: Any?): Boolean {
    // The class is checked before identity, so a null or a different type returns false straight
    // away.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgEdgeInsets
    return MessagesPigeonUtils.deepEquals(this.top, that.top) &&
      MessagesPigeonUtils.deepEquals(this.left, that.left) &&
      MessagesPigeonUtils.deepEquals(this.bottom, that.bottom) &&
      MessagesPigeonUtils.deepEquals(this.right, that.right)
  }
  override fun hashCode(): Int {
    // The hash unfolds to ((((classHash*31+h(top))*31+h(left))*31+h(bottom))*31+h(right)), where h
    // is deepHash.
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.top)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.left)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bottom)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.right)
    return result
  }
}
