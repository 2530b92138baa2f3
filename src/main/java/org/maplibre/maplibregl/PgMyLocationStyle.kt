/*
 * Describes how the user-location marker is styled and round-trips through a six-element
 * positional list, with toList and fromList sharing declaration order. The colour fields are
 * nullable Long values and the pulse settings are optional, while accuracyCircleEnabled is the one
 * required field. Equality and hashing compare each field through MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

data class PgMyLocationStyle (
  val fillColor: Long? = null,
  val bearingColor: Long? = null,
  val accuracyColor: Long? = null,
  val accuracyCircleEnabled: Boolean,
  val pulseEnabled: Boolean? = null,
  val pulseColor: Long? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgMyLocationStyle {
      // Index 3 is cast to a non-null Boolean, so a null or missing accuracyCircleEnabled throws,
      // while every other slot accepts null.
      val fillColor = pigeonVar_list[0] as Long?
      val bearingColor = pigeonVar_list[1] as Long?
      val accuracyColor = pigeonVar_list[2] as Long?
      val accuracyCircleEnabled = pigeonVar_list[3] as Boolean
      val pulseEnabled = pigeonVar_list[4] as Boolean?
      val pulseColor = pigeonVar_list[5] as Long?
      return PgMyLocationStyle(fillColor, bearingColor, accuracyColor, accuracyCircleEnabled, pulseEnabled, pulseColor)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      fillColor,
      bearingColor,
      accuracyColor,
      accuracyCircleEnabled,
      pulseEnabled,
      pulseColor,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Only the exact class passes. The identity check after it skips the field comparisons when
    // both references are the same instance.
    if (other == null || other.javaClass != PgMyLocationStyle::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgMyLocationStyle
    return MessagesPigeonUtils.deepEquals(this.fillColor, that.fillColor) &&
      MessagesPigeonUtils.deepEquals(this.bearingColor, that.bearingColor) &&
      MessagesPigeonUtils.deepEquals(this.accuracyColor, that.accuracyColor) &&
      MessagesPigeonUtils.deepEquals(this.accuracyCircleEnabled, that.accuracyCircleEnabled) &&
      MessagesPigeonUtils.deepEquals(this.pulseEnabled, that.pulseEnabled) &&
      MessagesPigeonUtils.deepEquals(this.pulseColor, that.pulseColor)
  }
  override fun hashCode(): Int {
    // Field order matters here just as in toList, so reordering these lines changes every hash
    // even when the values stay the same.
    var result = PgMyLocationStyle::class.java.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.fillColor)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.bearingColor)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.accuracyColor)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.accuracyCircleEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.pulseEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.pulseColor)
    return result
  }
}
