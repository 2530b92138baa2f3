/*
 * Holds optional location-engine settings as a value object that round-trips through a positional
 * list. toList writes the six fields in declaration order, and fromList reads them back by the
 * same indices, so both must keep that order. Every field may be null, so a default instance with
 * no arguments is valid. Equality and hashing compare field by field through MessagesPigeonUtils
 * instead of using the data-class defaults.
 */
package org.maplibre.maplibregl

data class PgLocationEngineProperties (
  val interval: Long? = null,
  val priority: PgLocationPriority? = null,
  val displacement: Long? = null,
  val enableHighAccuracy: Boolean? = null,
  val intervalMs: Long? = null,
  val pulseWindowMs: Long? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgLocationEngineProperties {
      // Reads by fixed index, so a list shorter than six throws and an element of the wrong type
      // fails the cast. Null is accepted in every slot.
      val interval = pigeonVar_list[0] as Long?
      val priority = pigeonVar_list[1] as PgLocationPriority?
      val displacement = pigeonVar_list[2] as Long?
      val enableHighAccuracy = pigeonVar_list[3] as Boolean?
      val intervalMs = pigeonVar_list[4] as Long?
      val pulseWindowMs = pigeonVar_list[5] as Long?
      return PgLocationEngineProperties(interval, priority, displacement, enableHighAccuracy, intervalMs, pulseWindowMs)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      interval,
      priority,
      displacement,
      enableHighAccuracy,
      intervalMs,
      pulseWindowMs,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Requires the exact runtime class, so an instance never equals an object of another type,
    // even one holding the same values.
    if (other == null || other.javaClass != PgLocationEngineProperties::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgLocationEngineProperties
    return MessagesPigeonUtils.deepEquals(this.interval, that.interval) &&
      MessagesPigeonUtils.deepEquals(this.priority, that.priority) &&
      MessagesPigeonUtils.deepEquals(this.displacement, that.displacement) &&
      MessagesPigeonUtils.deepEquals(this.enableHighAccuracy, that.enableHighAccuracy) &&
      MessagesPigeonUtils.deepEquals(this.intervalMs, that.intervalMs) &&
      MessagesPigeonUtils.deepEquals(this.pulseWindowMs, that.pulseWindowMs)
  }
  override fun hashCode(): Int {
    var result = PgLocationEngineProperties::class.java.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.interval)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.priority)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.displacement)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.enableHighAccuracy)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.intervalMs)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.pulseWindowMs)
    return result
  }
}
