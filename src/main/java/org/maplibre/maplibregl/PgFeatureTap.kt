/*
 * Holds one feature tap as a value: an optional id, the screen point, its coordinate and an
 * optional layer id, converted to and from a four-slot positional list.
 */
package org.maplibre.maplibregl

data class PgFeatureTap (
  val id: Any? = null,
  val point: PgScreenPoint,
  val latLng: PgLatLng,
  val layerId: String? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      id,
      point,
      latLng,
      layerId, 
    )
  }
  /**
   * Objects of another class are rejected before the identity check, then all four fields are
   * compared with MessagesPigeonUtils.deepEquals.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val tap = other as PgFeatureTap
    return MessagesPigeonUtils.deepEquals(id, tap.id) &&
      MessagesPigeonUtils.deepEquals(point, tap.point) &&
      MessagesPigeonUtils.deepEquals(latLng, tap.latLng) &&
      MessagesPigeonUtils.deepEquals(layerId, tap.layerId)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(id)
    result = 31 * result + MessagesPigeonUtils.deepHash(point)
    result = 31 * result + MessagesPigeonUtils.deepHash(latLng)
    result = 31 * result + MessagesPigeonUtils.deepHash(layerId)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgFeatureTap {
      val id = pigeonVar_list[0]
      val point = pigeonVar_list[1] as PgScreenPoint
      val latLng = pigeonVar_list[2] as PgLatLng
      // The nullable cast lets slot 3 be null when no layer is given, but a list shorter than four
      // elements still throws on the index.
      val layerId = pigeonVar_list[3] as String?
      return PgFeatureTap(id, point, latLng, layerId)
    }
  }
}
