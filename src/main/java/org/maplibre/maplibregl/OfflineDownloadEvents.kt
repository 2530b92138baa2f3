package org.maplibre.maplibregl

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/**
 * An offline download's progress sent to the Dart side, on channels suffixed with the name the
 * Dart side gave for this download. Replies are not awaited.
 */
class OfflineDownloadEvents(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String) {
  fun onStart() = send("onStart", listOf())

  /** [percent] of the region's resources done, 0 to 100. */
  fun onProgress(percent: Double) = send("onProgress", listOf(percent))

  fun onSuccess() = send("onSuccess", listOf())

  fun onError(message: String) = send("onError", listOf(message))

  private fun send(method: String, args: List<Any?>) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.$method$separatedMessageChannelSuffix", MapLibreMapHostApi.codec)
      .send(args) { }
  }

  companion object {
    const val CHANNEL_PREFIX = "dev.flutter.pigeon.maplibre_gl.OfflineDownloadEvents"
  }
}
