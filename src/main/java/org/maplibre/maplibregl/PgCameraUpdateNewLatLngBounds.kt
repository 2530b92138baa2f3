/*
 * Pairs bounds with padding for the channel. Index 0 holds the bounds and index 1 the padding in
 * both fromList and toList, so reordering the fields means changing both methods.
 */
package org.maplibre.maplibregl

/** Camera update that fits bounds inside the padding. */
data class PgCameraUpdateNewLatLngBounds (
  val bounds: PgLatLngBounds,
  val padding: PgEdgeInsets
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateNewLatLngBounds {
      val bounds = pigeonVar_list[0] as PgLatLngBounds
      val padding = pigeonVar_list[1] as PgEdgeInsets
      return PgCameraUpdateNewLatLngBounds(bounds, padding)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      bounds,
      padding,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateNewLatLngBounds
    // Bounds are compared first, and the && stops there on a mismatch, so the padding is compared
    // only when the bounds match.
    return MessagesPigeonUtils.deepEquals(this.bounds, that.bounds) &&
      MessagesPigeonUtils.deepEquals(this.padding, that.padding)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bounds)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.padding)
    return result
  }
}
