package org.maplibre.maplibregl

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Events of one map view sent to the Dart side, on channels carrying the view's suffix. */
class MapLibreMapFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by MapLibreMapFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      MessagesPigeonCodec()
    }

    /** Channel names: this prefix, the event, then the view's suffix. */
    const val CHANNEL_PREFIX = "dev.flutter.pigeon.maplibre_gl.MapLibreMapFlutterApi"
  }

  /** The style has loaded; the map takes calls from now on. */
  fun onStyleLoaded(callback: (Result<Unit>) -> Unit) = send("onStyleLoaded", listOf(), callback)

  /** A tap on the map outside any interactive feature. */
  fun onMapClick(pointArg: PgScreenPoint, latLngArg: PgLatLng, callback: (Result<Unit>) -> Unit) = send("onMapClick", listOf(pointArg, latLngArg), callback)

  /** A long press on the map. */
  fun onMapLongClick(pointArg: PgScreenPoint, latLngArg: PgLatLng, callback: (Result<Unit>) -> Unit) = send("onMapLongClick", listOf(pointArg, latLngArg), callback)

  /** The camera began to move. */
  fun onCameraMoveStarted(callback: (Result<Unit>) -> Unit) = send("onCameraMoveStarted", listOf(), callback)

  /** The camera moved (sent when trackCameraPosition is set). */
  fun onCameraMove(cameraPositionArg: PgCameraPosition, callback: (Result<Unit>) -> Unit) = send("onCameraMove", listOf(cameraPositionArg), callback)

  /** The camera stopped; the position when trackCameraPosition is set. */
  fun onCameraIdle(cameraPositionArg: PgCameraPosition?, callback: (Result<Unit>) -> Unit) = send("onCameraIdle", listOf(cameraPositionArg), callback)

  /** The location tracking mode changed. */
  fun onCameraTrackingChanged(modeArg: PgMyLocationTrackingMode, callback: (Result<Unit>) -> Unit) = send("onCameraTrackingChanged", listOf(modeArg), callback)

  /** A gesture ended location tracking. */
  fun onCameraTrackingDismissed(callback: (Result<Unit>) -> Unit) = send("onCameraTrackingDismissed", listOf(), callback)

  /** A tap on an interactive feature. */
  fun onFeatureTap(tapArg: PgFeatureTap, callback: (Result<Unit>) -> Unit) = send("onFeatureTap", listOf(tapArg), callback)

  /** A drag of an interactive feature: start, drag or end. */
  fun onFeatureDrag(dragArg: PgFeatureDrag, callback: (Result<Unit>) -> Unit) = send("onFeatureDrag", listOf(dragArg), callback)

  /** A new user location. */
  fun onUserLocationUpdate(locationArg: PgUserLocation, callback: (Result<Unit>) -> Unit) = send("onUserLocationUpdate", listOf(locationArg), callback)

  /** Sends [args] to the Dart side; a reply that is not a list is a connection error. */
  private fun send(method: String, args: List<Any?>, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "$CHANNEL_PREFIX.$method$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(args) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(PigeonError(it[0] as String, it[1] as String, it[2])))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(MessagesPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
