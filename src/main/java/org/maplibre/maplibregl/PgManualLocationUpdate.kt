/*
 * Holds one manually supplied location fix and round-trips it through a positional list. toList
 * emits the seven fields in declaration order, and fromList reads them back by the same indices.
 * Only position and timestamp are required, while the accuracy, altitude, bearing and speed values
 * may be null. Equality and hashing go field by field through MessagesPigeonUtils rather than the
 * data-class defaults.
 */
package org.maplibre.maplibregl

data class PgManualLocationUpdate (
  val position: PgLatLng,
  val timestamp: Long,
  val horizontalAccuracy: Double? = null,
  val verticalAccuracy: Double? = null,
  val altitude: Double? = null,
  val bearing: Double? = null,
  val speed: Double? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgManualLocationUpdate {
      // Position and timestamp use non-null casts, so a null or wrongly typed element at index 0
      // or 1 throws instead of building a partial update.
      val position = pigeonVar_list[0] as PgLatLng
      val timestamp = pigeonVar_list[1] as Long
      val horizontalAccuracy = pigeonVar_list[2] as Double?
      val verticalAccuracy = pigeonVar_list[3] as Double?
      val altitude = pigeonVar_list[4] as Double?
      val bearing = pigeonVar_list[5] as Double?
      val speed = pigeonVar_list[6] as Double?
      return PgManualLocationUpdate(position, timestamp, horizontalAccuracy, verticalAccuracy, altitude, bearing, speed)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      position,
      timestamp,
      horizontalAccuracy,
      verticalAccuracy,
      altitude,
      bearing,
      speed,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PgManualLocationUpdate::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgManualLocationUpdate
    // Fields are compared in declaration order, and && stops at the first mismatch.
    return MessagesPigeonUtils.deepEquals(this.position, that.position) &&
      MessagesPigeonUtils.deepEquals(this.timestamp, that.timestamp) &&
      MessagesPigeonUtils.deepEquals(this.horizontalAccuracy, that.horizontalAccuracy) &&
      MessagesPigeonUtils.deepEquals(this.verticalAccuracy, that.verticalAccuracy) &&
      MessagesPigeonUtils.deepEquals(this.altitude, that.altitude) &&
      MessagesPigeonUtils.deepEquals(this.bearing, that.bearing) &&
      MessagesPigeonUtils.deepEquals(this.speed, that.speed)
  }
  override fun hashCode(): Int {
    // Seeding with the class hash and multiplying by 31 before each field makes the result depend
    // on field order. Int arithmetic wraps silently on overflow.
    var result = PgManualLocationUpdate::class.java.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.position)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.timestamp)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.horizontalAccuracy)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.verticalAccuracy)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.altitude)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bearing)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.speed)
    return result
  }
}
