/*
 * Pairs two PgLatLng corners as a rectangle and converts it to and from the list [southwest,
 * northeast]; nothing here checks that southwest actually lies south and west of northeast.
 */
package org.maplibre.maplibregl

/** Geographic bounds rectangle. */
data class PgLatLngBounds (
  val southwest: PgLatLng,
  val northeast: PgLatLng
)
{
  fun toList(): List<Any?> {
    return listOf(
      southwest,
      northeast, 
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val bounds = other as PgLatLngBounds
    return MessagesPigeonUtils.deepEquals(southwest, bounds.southwest) &&
      MessagesPigeonUtils.deepEquals(northeast, bounds.northeast)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(southwest)
    result = 31 * result + MessagesPigeonUtils.deepHash(northeast)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgLatLngBounds {
      // Slots must hold PgLatLng objects rather than nested lists, so the elements have to be
      // converted before fromList is called.
      val southwest = pigeonVar_list[0] as PgLatLng
      val northeast = pigeonVar_list[1] as PgLatLng
      return PgLatLngBounds(southwest, northeast)
    }
  }
}
