/*
 * Gathers map settings as one object of thirty nullable fields, each defaulting to null. fromList
 * decodes a flat list by position, from index 0 for compassEnabled through index 29 for
 * locationSource, and toList writes the same order back, so the two must change together. equals
 * and hashCode walk the same thirty fields in the same order through MessagesPigeonUtils, so a
 * field added to one must be added to the other. The casts expect nested values such as bounds,
 * screen points and enums to be decoded objects already, not lists or raw numbers.
 */
package org.maplibre.maplibregl

/** Map options; each null field is left as it is. */
data class PgMapOptions (
  val compassEnabled: Boolean? = null,
  val cameraTargetBounds: PgCameraTargetBounds? = null,
  val styleString: String? = null,
  val minMaxZoomPreference: PgMinMaxZoomPreference? = null,
  val rotateGesturesEnabled: Boolean? = null,
  val scrollGesturesEnabled: Boolean? = null,
  val tiltGesturesEnabled: Boolean? = null,
  val zoomGesturesEnabled: Boolean? = null,
  val doubleClickZoomEnabled: Boolean? = null,
  val panInertia: PgPanInertia? = null,
  val trackCameraPosition: Boolean? = null,
  val myLocationEnabled: Boolean? = null,
  val myLocationTrackingMode: PgMyLocationTrackingMode? = null,
  val myLocationRenderMode: PgMyLocationRenderMode? = null,
  val myLocationStyle: PgMyLocationStyle? = null,
  val logoEnabled: Boolean? = null,
  val logoViewPosition: PgOrnamentViewPosition? = null,
  val logoViewMargins: PgScreenPoint? = null,
  val compassViewPosition: PgOrnamentViewPosition? = null,
  val compassViewMargins: PgScreenPoint? = null,
  val attributionEnabled: Boolean? = null,
  val attributionButtonPosition: PgOrnamentViewPosition? = null,
  val attributionButtonMargins: PgScreenPoint? = null,
  val attributionButtonColor: Long? = null,
  val foregroundLoadColor: Long? = null,
  val translucentTextureSurface: Boolean? = null,
  val featureTapsTriggersMapClick: Boolean? = null,
  val symbolPlacementTransitionsEnabled: Boolean? = null,
  val locationEngineProperties: PgLocationEngineProperties? = null,
  val locationSource: PgLocationSource? = null
) {
  companion object {
    /**
     * Reads exactly indexes 0 to 29: a list shorter than thirty throws IndexOutOfBoundsException,
     * and extra entries are ignored. The enum slots 9, 12, 16, 18 and 21 must already hold the
     * enum constant, not its raw Int, or the cast throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): PgMapOptions {
      // Every cast here is to a nullable type, so null in any slot just leaves that field null. A
      // non-null value of the wrong type, such as a String where a Boolean belongs, still throws
      // ClassCastException.
      val compassEnabled = pigeonVar_list[0] as Boolean?
      val cameraTargetBounds = pigeonVar_list[1] as PgCameraTargetBounds?
      val styleString = pigeonVar_list[2] as String?
      val minMaxZoomPreference = pigeonVar_list[3] as PgMinMaxZoomPreference?
      val rotateGesturesEnabled = pigeonVar_list[4] as Boolean?
      val scrollGesturesEnabled = pigeonVar_list[5] as Boolean?
      val tiltGesturesEnabled = pigeonVar_list[6] as Boolean?
      val zoomGesturesEnabled = pigeonVar_list[7] as Boolean?
      val doubleClickZoomEnabled = pigeonVar_list[8] as Boolean?
      val panInertia = pigeonVar_list[9] as PgPanInertia?
      val trackCameraPosition = pigeonVar_list[10] as Boolean?
      val myLocationEnabled = pigeonVar_list[11] as Boolean?
      val myLocationTrackingMode = pigeonVar_list[12] as PgMyLocationTrackingMode?
      val myLocationRenderMode = pigeonVar_list[13] as PgMyLocationRenderMode?
      val myLocationStyle = pigeonVar_list[14] as PgMyLocationStyle?
      val logoEnabled = pigeonVar_list[15] as Boolean?
      val logoViewPosition = pigeonVar_list[16] as PgOrnamentViewPosition?
      val logoViewMargins = pigeonVar_list[17] as PgScreenPoint?
      val compassViewPosition = pigeonVar_list[18] as PgOrnamentViewPosition?
      val compassViewMargins = pigeonVar_list[19] as PgScreenPoint?
      val attributionEnabled = pigeonVar_list[20] as Boolean?
      val attributionButtonPosition = pigeonVar_list[21] as PgOrnamentViewPosition?
      val attributionButtonMargins = pigeonVar_list[22] as PgScreenPoint?
      val attributionButtonColor = (pigeonVar_list[23] as Number?)?.toLong()
      // Both colour slots, this one and index 23 just above, are cast through Number instead of
      // Long. An entry boxed as either Int or Long is therefore accepted and widened: Int 255
      // becomes 255L, and null stays null. A Double in these slots would be truncated by toLong
      // instead of failing.
      val foregroundLoadColor = (pigeonVar_list[24] as Number?)?.toLong()
      // From here on the casts are plain again: indexes 25 to 29 must hold a Boolean or the
      // matching decoded object, with no numeric widening.
      val translucentTextureSurface = pigeonVar_list[25] as Boolean?
      val featureTapsTriggersMapClick = pigeonVar_list[26] as Boolean?
      val symbolPlacementTransitionsEnabled = pigeonVar_list[27] as Boolean?
      val locationEngineProperties = pigeonVar_list[28] as PgLocationEngineProperties?
      val locationSource = pigeonVar_list[29] as PgLocationSource?
      return PgMapOptions(compassEnabled, cameraTargetBounds, styleString, minMaxZoomPreference, rotateGesturesEnabled, scrollGesturesEnabled, tiltGesturesEnabled, zoomGesturesEnabled, doubleClickZoomEnabled, panInertia, trackCameraPosition, myLocationEnabled, myLocationTrackingMode, myLocationRenderMode, myLocationStyle, logoEnabled, logoViewPosition, logoViewMargins, compassViewPosition, compassViewMargins, attributionEnabled, attributionButtonPosition, attributionButtonMargins, attributionButtonColor, foregroundLoadColor, translucentTextureSurface, featureTapsTriggersMapClick, symbolPlacementTransitionsEnabled, locationEngineProperties, locationSource)
    }
  }
  // Writes the thirty fields in the same order fromList reads them, nulls included. The list
  // therefore always has thirty entries, and an unset field keeps its slot instead of shifting the
  // ones after it.
  fun toList(): List<Any?> {
    return listOf(
      compassEnabled,
      cameraTargetBounds,
      styleString,
      minMaxZoomPreference,
      rotateGesturesEnabled,
      scrollGesturesEnabled,
      tiltGesturesEnabled,
      zoomGesturesEnabled,
      doubleClickZoomEnabled,
      panInertia,
      trackCameraPosition,
      myLocationEnabled,
      myLocationTrackingMode,
      myLocationRenderMode,
      myLocationStyle,
      logoEnabled,
      logoViewPosition,
      logoViewMargins,
      compassViewPosition,
      compassViewMargins,
      attributionEnabled,
      attributionButtonPosition,
      attributionButtonMargins,
      attributionButtonColor,
      foregroundLoadColor,
      translucentTextureSurface,
      featureTapsTriggersMapClick,
      symbolPlacementTransitionsEnabled,
      locationEngineProperties,
      locationSource,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Rejects null and any other class before the cast below, so that cast cannot throw.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgMapOptions
    // Compares fields in declaration order, and the && chain stops at the first mismatch. Two
    // options that differ only in locationSource take all thirty comparisons, while a differing
    // compassEnabled takes one.
    return MessagesPigeonUtils.deepEquals(this.compassEnabled, that.compassEnabled) &&
      MessagesPigeonUtils.deepEquals(this.cameraTargetBounds, that.cameraTargetBounds) &&
      MessagesPigeonUtils.deepEquals(this.styleString, that.styleString) &&
      MessagesPigeonUtils.deepEquals(this.minMaxZoomPreference, that.minMaxZoomPreference) &&
      MessagesPigeonUtils.deepEquals(this.rotateGesturesEnabled, that.rotateGesturesEnabled) &&
      MessagesPigeonUtils.deepEquals(this.scrollGesturesEnabled, that.scrollGesturesEnabled) &&
      MessagesPigeonUtils.deepEquals(this.tiltGesturesEnabled, that.tiltGesturesEnabled) &&
      MessagesPigeonUtils.deepEquals(this.zoomGesturesEnabled, that.zoomGesturesEnabled) &&
      MessagesPigeonUtils.deepEquals(this.doubleClickZoomEnabled, that.doubleClickZoomEnabled) &&
      MessagesPigeonUtils.deepEquals(this.panInertia, that.panInertia) &&
      MessagesPigeonUtils.deepEquals(this.trackCameraPosition, that.trackCameraPosition) &&
      MessagesPigeonUtils.deepEquals(this.myLocationEnabled, that.myLocationEnabled) &&
      MessagesPigeonUtils.deepEquals(this.myLocationTrackingMode, that.myLocationTrackingMode) &&
      MessagesPigeonUtils.deepEquals(this.myLocationRenderMode, that.myLocationRenderMode) &&
      MessagesPigeonUtils.deepEquals(this.myLocationStyle, that.myLocationStyle) &&
      MessagesPigeonUtils.deepEquals(this.logoEnabled, that.logoEnabled) &&
      MessagesPigeonUtils.deepEquals(this.logoViewPosition, that.logoViewPosition) &&
      MessagesPigeonUtils.deepEquals(this.logoViewMargins, that.logoViewMargins) &&
      MessagesPigeonUtils.deepEquals(this.compassViewPosition, that.compassViewPosition) &&
      MessagesPigeonUtils.deepEquals(this.compassViewMargins, that.compassViewMargins) &&
      MessagesPigeonUtils.deepEquals(this.attributionEnabled, that.attributionEnabled) &&
      MessagesPigeonUtils.deepEquals(this.attributionButtonPosition, that.attributionButtonPosition) &&
      MessagesPigeonUtils.deepEquals(this.attributionButtonMargins, that.attributionButtonMargins) &&
      MessagesPigeonUtils.deepEquals(this.attributionButtonColor, that.attributionButtonColor) &&
      MessagesPigeonUtils.deepEquals(this.foregroundLoadColor, that.foregroundLoadColor) &&
      MessagesPigeonUtils.deepEquals(this.translucentTextureSurface, that.translucentTextureSurface) &&
      MessagesPigeonUtils.deepEquals(this.featureTapsTriggersMapClick, that.featureTapsTriggersMapClick) &&
      MessagesPigeonUtils.deepEquals(this.symbolPlacementTransitionsEnabled, that.symbolPlacementTransitionsEnabled) &&
      MessagesPigeonUtils.deepEquals(this.locationEngineProperties, that.locationEngineProperties) &&
      MessagesPigeonUtils.deepEquals(this.locationSource, that.locationSource)
  }
  // Starts from the class hash and folds in each field as result = 31 * result + deepHash(field),
  // in the same order that equals uses.
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    // The 29 multiplications that follow scale compassEnabled's hash by 31 to the 29th power, and
    // the class hash by 31 to the 30th, modulo 2 to the 32nd.
    result = 31 * result + MessagesPigeonUtils.deepHash(this.compassEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.cameraTargetBounds)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.styleString)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.minMaxZoomPreference)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.rotateGesturesEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.scrollGesturesEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.tiltGesturesEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.zoomGesturesEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.doubleClickZoomEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.panInertia)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.trackCameraPosition)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.myLocationEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.myLocationTrackingMode)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.myLocationRenderMode)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.myLocationStyle)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.logoEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.logoViewPosition)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.logoViewMargins)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.compassViewPosition)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.compassViewMargins)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.attributionEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.attributionButtonPosition)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.attributionButtonMargins)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.attributionButtonColor)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.foregroundLoadColor)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.translucentTextureSurface)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.featureTapsTriggersMapClick)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.symbolPlacementTransitionsEnabled)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.locationEngineProperties)
    // The last field is added with no further multiply, so locationSource's hash counts once,
    // while every earlier field's hash is scaled by a power of 31.
    result = 31 * result + MessagesPigeonUtils.deepHash(this.locationSource)
    // Int arithmetic wraps on overflow throughout, for example 31 * 100000000 = 3100000000 wraps
    // to -1194967296, which only scrambles bits and never throws.
    return result
  }
}
