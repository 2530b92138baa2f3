/*
 * Bundles everything needed to create a map view into one value, sent as a six-item list. fromList
 * reads each field from a fixed index, and toList writes them back in that same order, so the two
 * must change together. equals and hashCode go through all six fields in that order using
 * MessagesPigeonUtils.
 */
package org.maplibre.maplibregl

/**
 * Initialization parameters for creating a map view.
 */
data class PgCreationParams (
  /** Style to apply to the map. */
  val styleString: String? = null,
  /** Map configuration options. */
  val options: PgMapOptions,
  /** Initial camera position. */
  val initialCameraPosition: PgCameraPosition? = null,
  /** Whether dragging is enabled. */
  val dragEnabled: Boolean,
  /** Long-click duration on iOS, in milliseconds. */
  val iosLongClickDurationMs: Long? = null,
  /** Whether a texture view is used. */
  val textureView: Boolean

) {
  companion object {
    /**
     * Order is style 0, options 1, camera 2, drag 3, long-click duration 4, texture view 5.
     * Indices 1, 3 and 5 must be non-null, or their casts throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgCreationParams {
      val styleString = pigeonVar_list[0] as String?
      val options = pigeonVar_list[1] as PgMapOptions
      // A null at index 2 leaves the initial camera unset, and the same holds for the style at
      // index 0 and the duration at index 4.
      val initialCameraPosition = pigeonVar_list[2] as PgCameraPosition?
      val dragEnabled = pigeonVar_list[3] as Boolean
      // The duration must arrive as a Long. An entry of another numeric type fails the cast even
      // if its value fits.
      val iosLongClickDurationMs = pigeonVar_list[4] as Long?
      val textureView = pigeonVar_list[5] as Boolean
      return PgCreationParams(styleString, options, initialCameraPosition, dragEnabled, iosLongClickDurationMs, textureView)
    }
  }
  /**
   * Nullable fields keep their place as null entries, so the list always has six items and the
   * indices line up with fromList.
   */
  fun toList(): List<Any?> {
    return listOf(
      styleString,
      options,
      initialCameraPosition,
      dragEnabled,
      iosLongClickDurationMs,
      textureView,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgCreationParams
    // The && chain stops at the first field that differs, so the later fields are not compared.
    return MessagesPigeonUtils.deepEquals(this.styleString, that.styleString) &&
      MessagesPigeonUtils.deepEquals(this.options, that.options) &&
      MessagesPigeonUtils.deepEquals(this.initialCameraPosition, that.initialCameraPosition) &&
      MessagesPigeonUtils.deepEquals(this.dragEnabled, that.dragEnabled) &&
      MessagesPigeonUtils.deepEquals(this.iosLongClickDurationMs, that.iosLongClickDurationMs) &&
      MessagesPigeonUtils.deepEquals(this.textureView, that.textureView)
  }
  override fun hashCode(): Int {
    // Each field is folded in by multiplying by 31 and adding, so the same values in a different
    // field order give a different hash.
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.styleString)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.options)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.initialCameraPosition)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.dragEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.iosLongClickDurationMs)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.textureView)
    return result
  }
}
