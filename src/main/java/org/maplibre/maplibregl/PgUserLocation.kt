/*
 * Holds one user location fix and converts it to and from a positional list for messaging. Fields
 * map to list indexes 0 to 6 in declaration order, so toList and fromList must stay aligned.
 * equals and hashCode compare and hash field by field through the MessagesPigeonUtils deep
 * helpers.
 */
package org.maplibre.maplibregl

data class PgUserLocation(
    val position: PgLatLng, 
    val altitude: Double? = null, 
    val bearing: Double? = null, 
    val speed: Double? = null, 
    val horizontalAccuracy: Double? = null, 
    val verticalAccuracy: Double? = null, 
    val timestamp: Long
) {

  fun toList(): List<Any?> {
    return listOf(
      position,
      altitude,
      bearing,
      speed,
      horizontalAccuracy,
      verticalAccuracy,
      timestamp,
    )
  }

  override fun equals(other: Any?): Boolean {
    // An exact class match is required, so an instance of any subclass never equals this one.
    if (other == null || other.javaClass != PgUserLocation::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgUserLocation
    return MessagesPigeonUtils.deepEquals(this.position, that.position) &&
        MessagesPigeonUtils.deepEquals(this.altitude, that.altitude) &&
        MessagesPigeonUtils.deepEquals(this.bearing, that.bearing) &&
        MessagesPigeonUtils.deepEquals(this.speed, that.speed) &&
        MessagesPigeonUtils.deepEquals(this.horizontalAccuracy, that.horizontalAccuracy) &&
        MessagesPigeonUtils.deepEquals(this.verticalAccuracy, that.verticalAccuracy) &&
        MessagesPigeonUtils.deepEquals(this.timestamp, that.timestamp)
  }

  override fun hashCode(): Int {
    // Seeds the hash with the class hash, then folds in each field with multiplier 31, in the same
    // order that equals checks them.
    var result = PgUserLocation::class.java.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.position)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.altitude)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bearing)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.speed)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.horizontalAccuracy)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.verticalAccuracy)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.timestamp)
    return result
  }

  companion object {
    /**
     * Casts each element by index. A list shorter than seven elements, or an element of the wrong
     * type, throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgUserLocation {
      val position = pigeonVar_list[0] as PgLatLng
      // Nullable casts accept null for optional readings, but a null at index 0 or 6 fails the
      // non-null cast.
      val altitude = pigeonVar_list[1] as Double?
      val bearing = pigeonVar_list[2] as Double?
      val speed = pigeonVar_list[3] as Double?
      val horizontalAccuracy = pigeonVar_list[4] as Double?
      val verticalAccuracy = pigeonVar_list[5] as Double?
      val timestamp = pigeonVar_list[6] as Long
      return PgUserLocation(position, altitude, bearing, speed, horizontalAccuracy, verticalAccuracy, timestamp)
    }
  }
}
