/*
 * Models a relative zoom change with an optional screen focus point, carried as a two-item list.
 * fromList reads back exactly the positions toList writes, and equality and hashing compare both
 * fields through MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/** Camera update that changes the zoom by an amount, optionally around a focus point. */
data class PgCameraUpdateZoomBy (
  val amount: Double,
  val focus: PgScreenPoint? = null
) : PgCameraUpdate() {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgCameraUpdateZoomBy {
      val amount = pigeonVar_list[0] as Double
      // Index 1 may hold null, which gives an update with no focus point. Index 0 must be a
      // non-null Double.
      val focus = pigeonVar_list[1] as PgScreenPoint?
      return PgCameraUpdateZoomBy(amount, focus)
    }
  }
  /**
   * focus stays in the list even when it is null, so the list always has two entries and index 1
   * is present for fromList.
   */
  fun toList(): List<Any?> {
    return listOf(
      amount,
      focus,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCameraUpdateZoomBy
    return MessagesPigeonUtils.deepEquals(this.amount, that.amount) && MessagesPigeonUtils.deepEquals(this.focus, that.focus)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.amount)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.focus)
    return result
  }
}
