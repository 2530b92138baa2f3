/*
 * Carries one feature-drag event as a value: a screen point, the origin, current and delta
 * coordinates, an optional id and an event type. toList flattens it into a positional list and
 * fromList rebuilds it from one, so both must keep the same six-slot order; equals and hashCode
 * compare and hash each field through MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/** Feature drag payload as single object. */
data class PgFeatureDrag (
  val id: Any? = null,
  val point: PgScreenPoint,
  val origin: PgLatLng,
  val current: PgLatLng,
  val delta: PgLatLng,
  val eventType: String
)
{
  /**
   * Slot order is id, point, origin, current, delta, eventType, and fromList reads these same
   * indices.
   */
  fun toList(): List<Any?> {
    return listOf(
      id,
      point,
      origin,
      current,
      delta,
      eventType, 
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val drag = other as PgFeatureDrag
    return MessagesPigeonUtils.deepEquals(id, drag.id) &&
      MessagesPigeonUtils.deepEquals(point, drag.point) &&
      MessagesPigeonUtils.deepEquals(origin, drag.origin) &&
      MessagesPigeonUtils.deepEquals(current, drag.current) &&
      MessagesPigeonUtils.deepEquals(delta, drag.delta) &&
      MessagesPigeonUtils.deepEquals(eventType, drag.eventType)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(id)
    result = 31 * result + MessagesPigeonUtils.deepHash(point)
    result = 31 * result + MessagesPigeonUtils.deepHash(origin)
    result = 31 * result + MessagesPigeonUtils.deepHash(current)
    result = 31 * result + MessagesPigeonUtils.deepHash(delta)
    result = 31 * result + MessagesPigeonUtils.deepHash(eventType)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgFeatureDrag {
      val id = pigeonVar_list[0]
      val point = pigeonVar_list[1] as PgScreenPoint
      val origin = pigeonVar_list[2] as PgLatLng
      val current = pigeonVar_list[3] as PgLatLng
      val delta = pigeonVar_list[4] as PgLatLng
      // eventType is cast to a non-null String, so a null or non-string in slot 5 throws, while id
      // in slot 0 is taken uncast and may be null.
      val eventType = pigeonVar_list[5] as String
      return PgFeatureDrag(id, point, origin, current, delta, eventType)
    }
  }
}
