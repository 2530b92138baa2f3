/*
 * Turns the map plugin's enums and messages into bytes for platform channels and back, on top of
 * the standard codec's built-in types. Writing puts one tag byte before a value, and reading
 * switches on that byte, so each type's tag must be the same in both methods. Enums travel as
 * their raw number and are rebuilt with ofRaw; messages travel as their field list from toList and
 * are rebuilt with fromList. Both directions recurse through the base codec, so fields inside a
 * message list that are themselves plugin types carry their own tags.
 */
package org.maplibre.maplibregl

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The map plugin's codec: each enum is its tag then its raw value, each message its tag then its
 * field list.
 */
open class MessagesPigeonCodec : StandardMessageCodec() {
  /**
   * Tags 129 to 135 are enums and 136 to 162 are messages; any other tag falls to the base codec.
   * Kotlin bytes are signed, so the byte written as 129 arrives as -127, which is why each branch
   * compares with 129.toByte() rather than with 129.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // The cast `as Number?` lets a null raw value pass through as null, but a payload that is
      // not a number throws ClassCastException.
      129.toByte() -> (readValue(buffer) as Number?)?.let { PgLocationPriority.ofRaw(it.toInt()) }
      130.toByte() -> (readValue(buffer) as Number?)?.let { PgLocationSource.ofRaw(it.toInt()) }
      131.toByte() -> (readValue(buffer) as Number?)?.let { PgMyLocationRenderMode.ofRaw(it.toInt()) }
      132.toByte() -> (readValue(buffer) as Number?)?.let { PgMyLocationTrackingMode.ofRaw(it.toInt()) }
      133.toByte() -> (readValue(buffer) as Number?)?.let { PgCameraAnimationInterpolation.ofRaw(it.toInt()) }
      134.toByte() -> (readValue(buffer) as Number?)?.let { PgOrnamentViewPosition.ofRaw(it.toInt()) }
      135.toByte() -> (readValue(buffer) as Number?)?.let { PgPanInertia.ofRaw(it.toInt()) }
      // Messages use the safe cast `as?`, so a payload that is not a list yields null instead of
      // throwing, unlike the enum branches above.
      136.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgLatLng.fromList(it) }
      137.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgLatLngBounds.fromList(it) }
      138.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgLatLngQuad.fromList(it) }
      139.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgEdgeInsets.fromList(it) }
      140.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgScreenPoint.fromList(it) }
      141.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraPosition.fromList(it) }
      142.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraTargetBounds.fromList(it) }
      143.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgMinMaxZoomPreference.fromList(it) }
      144.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgMyLocationStyle.fromList(it) }
      145.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgLocationEngineProperties.fromList(it) }
      146.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgMapOptions.fromList(it) }
      147.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCreationParams.fromList(it) }
      148.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgManualLocationUpdate.fromList(it) }
      149.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgUserLocation.fromList(it) }
      150.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgFeatureTap.fromList(it) }
      151.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgFeatureDrag.fromList(it) }
      152.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateNewCameraPosition.fromList(it) }
      153.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateNewLatLng.fromList(it) }
      154.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateNewLatLngBounds.fromList(it) }
      155.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateNewLatLngZoom.fromList(it) }
      156.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateScrollBy.fromList(it) }
      157.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateZoomBy.fromList(it) }
      158.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateZoomIn.fromList(it) }
      159.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateZoomOut.fromList(it) }
      160.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateZoomTo.fromList(it) }
      161.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateBearingTo.fromList(it) }
      // 162 is the highest tag in use here; a new type needs an unused number added both here and
      // in writeValue, or its values will not round-trip.
      162.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PgCameraUpdateTiltTo.fromList(it) }
      else -> super.readValueOfType(type, buffer)
    }
  }

  /**
   * This is the write side of the same table. For example, a PgPanInertia value becomes the byte
   * 135 followed by its raw value, written as the standard codec writes that value. stream.write
   * keeps only the low eight bits, so each tag from 129 to 162 fits in one byte.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    // Values that match none of the plugin types go to the base codec, which throws for types it
    // does not support.
    when (value) {
      is PgLocationPriority -> { stream.write(129); writeValue(stream, value.raw) }
      is PgLocationSource -> { stream.write(130); writeValue(stream, value.raw) }
      is PgMyLocationRenderMode -> { stream.write(131); writeValue(stream, value.raw) }
      is PgMyLocationTrackingMode -> { stream.write(132); writeValue(stream, value.raw) }
      is PgCameraAnimationInterpolation -> { stream.write(133); writeValue(stream, value.raw) }
      is PgOrnamentViewPosition -> { stream.write(134); writeValue(stream, value.raw) }
      is PgPanInertia -> { stream.write(135); writeValue(stream, value.raw) }
      is PgLatLng -> { stream.write(136); writeValue(stream, value.toList()) }
      is PgLatLngBounds -> { stream.write(137); writeValue(stream, value.toList()) }
      is PgLatLngQuad -> { stream.write(138); writeValue(stream, value.toList()) }
      is PgEdgeInsets -> { stream.write(139); writeValue(stream, value.toList()) }
      is PgScreenPoint -> { stream.write(140); writeValue(stream, value.toList()) }
      is PgCameraPosition -> { stream.write(141); writeValue(stream, value.toList()) }
      is PgCameraTargetBounds -> { stream.write(142); writeValue(stream, value.toList()) }
      is PgMinMaxZoomPreference -> { stream.write(143); writeValue(stream, value.toList()) }
      is PgMyLocationStyle -> { stream.write(144); writeValue(stream, value.toList()) }
      is PgLocationEngineProperties -> { stream.write(145); writeValue(stream, value.toList()) }
      is PgMapOptions -> { stream.write(146); writeValue(stream, value.toList()) }
      is PgCreationParams -> { stream.write(147); writeValue(stream, value.toList()) }
      is PgManualLocationUpdate -> { stream.write(148); writeValue(stream, value.toList()) }
      is PgUserLocation -> { stream.write(149); writeValue(stream, value.toList()) }
      is PgFeatureTap -> { stream.write(150); writeValue(stream, value.toList()) }
      is PgFeatureDrag -> { stream.write(151); writeValue(stream, value.toList()) }
      is PgCameraUpdateNewCameraPosition -> { stream.write(152); writeValue(stream, value.toList()) }
      is PgCameraUpdateNewLatLng -> { stream.write(153); writeValue(stream, value.toList()) }
      is PgCameraUpdateNewLatLngBounds -> { stream.write(154); writeValue(stream, value.toList()) }
      is PgCameraUpdateNewLatLngZoom -> { stream.write(155); writeValue(stream, value.toList()) }
      is PgCameraUpdateScrollBy -> { stream.write(156); writeValue(stream, value.toList()) }
      is PgCameraUpdateZoomBy -> { stream.write(157); writeValue(stream, value.toList()) }
      is PgCameraUpdateZoomIn -> { stream.write(158); writeValue(stream, value.toList()) }
      is PgCameraUpdateZoomOut -> { stream.write(159); writeValue(stream, value.toList()) }
      is PgCameraUpdateZoomTo -> { stream.write(160); writeValue(stream, value.toList()) }
      is PgCameraUpdateBearingTo -> { stream.write(161); writeValue(stream, value.toList()) }
      is PgCameraUpdateTiltTo -> { stream.write(162); writeValue(stream, value.toList()) }
      else -> super.writeValue(stream, value)
    }
  }
}
