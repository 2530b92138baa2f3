/*
 * Describes a four-cornered area by its PgLatLng corners and moves it to and from a four-slot
 * list. equals and hashCode treat the corners as an ordered sequence, so the same points listed in
 * another order make a different value.
 */
package org.maplibre.maplibregl

/** A quadrilateral defined by four LatLng corners. */
data class PgLatLngQuad (
  val topLeft: PgLatLng,
  val topRight: PgLatLng,
  val bottomRight: PgLatLng,
  val bottomLeft: PgLatLng
)
{
  /**
   * Corners go clockwise from top-left: topLeft, topRight, bottomRight, bottomLeft. fromList reads
   * indices 0 to 3 in that same order, so changing one side alone swaps corners.
   */
  fun toList(): List<Any?> {
    return listOf(
      topLeft,
      topRight,
      bottomRight,
      bottomLeft, 
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val quad = other as PgLatLngQuad
    return MessagesPigeonUtils.deepEquals(topLeft, quad.topLeft) &&
      MessagesPigeonUtils.deepEquals(topRight, quad.topRight) &&
      MessagesPigeonUtils.deepEquals(bottomRight, quad.bottomRight) &&
      MessagesPigeonUtils.deepEquals(bottomLeft, quad.bottomLeft)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(topLeft)
    result = 31 * result + MessagesPigeonUtils.deepHash(topRight)
    result = 31 * result + MessagesPigeonUtils.deepHash(bottomRight)
    result = 31 * result + MessagesPigeonUtils.deepHash(bottomLeft)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgLatLngQuad {
      val topLeft = pigeonVar_list[0] as PgLatLng
      val topRight = pigeonVar_list[1] as PgLatLng
      val bottomRight = pigeonVar_list[2] as PgLatLng
      val bottomLeft = pigeonVar_list[3] as PgLatLng
      return PgLatLngQuad(topLeft, topRight, bottomRight, bottomLeft)
    }
  }
}
