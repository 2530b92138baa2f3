/*
 * Sends engine events from Kotlin to the Dart side over Flutter message channels, with one
 * suspending method per event. Each method builds a channel name from a fixed prefix, the event
 * name and an optional suffix, then opens a BasicMessageChannel with the shared lazy codec. It
 * sends its arguments as a list and suspends until a reply arrives. A list reply of one element or
 * fewer resumes normally, a longer list resumes with a FlutterError, and any other reply resumes
 * with the connection error from EngineApiPigeonUtils. Instances share no state besides the codec,
 * and no call order is enforced here.
 */
package my.jalvotix.drive_earn.engine

import kotlinx.coroutines.suspendCancellableCoroutine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * The suffix lets several instances on one messenger use separate channel names; an empty suffix
 * keeps the base name.
 */
class EngineEvents(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by EngineEvents. */
    val codec: MessageCodec<Any?> by lazy {
      // Created on first use and then shared by every instance and every channel this class opens.
      EngineApiPigeonCodec()
    }
  }
  
  /**
   * Sends position, heading and speed in that fixed order, and a null heading goes into the list
   * as null. Returns only after Dart replies, or fails with a FlutterError or the connection
   * error.
   */
  suspend fun onPosition(positionArg: Position, headingArg: Double?, speedKmhArg: Double) {
    // A suffix such as "car" gives ".car", so the channel becomes ...EngineEvents.onPosition.car;
    // with an empty suffix no dot is added.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
    suspendCancellableCoroutine<Unit> { continuation ->
      val channelName = "dev.flutter.pigeon.drive_earn.EngineEvents.onPosition$separatedMessageChannelSuffix"
      // A new channel is built on every call, from only the messenger, the name and the codec.
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(positionArg, headingArg, speedKmhArg)
      ) {
        // A list reply with more than one element carries code, message and details of an error.
        if (it is List<*>) {
          // An empty list, or one holding a single element, counts as success, since Unit carries
          // no value.
          if (it.size > 1) {
            // The casts expect the code and message to be strings and the details to be a string
            // or null; other types throw ClassCastException inside the reply callback.
            continuation.resumeWith(Result.failure(FlutterError(
              it[0] as String,
              it[1] as String,
              it[2] as String?
            )))
          } else {
            continuation.resumeWith(Result.success(Unit))
          }
        } else {
          // A reply that is not a list, including a null reply, is reported as a connection error
          // for this channel name.
          continuation.resumeWith(Result.failure(EngineApiPigeonUtils.createConnectionError(channelName)))
        } 
      }
    }
  }
  /**
   * Uses the same send and reply handling as onPosition, with the guidance update as the single
   * list element.
   */
  suspend fun onGuidance(updateArg: GuidanceUpdate) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
    suspendCancellableCoroutine<Unit> { continuation ->
      val channelName = "dev.flutter.pigeon.drive_earn.EngineEvents.onGuidance$separatedMessageChannelSuffix"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(updateArg)
      ) {
        if (it is List<*>) {
          if (it.size > 1) {
            continuation.resumeWith(Result.failure(FlutterError(
              it[0] as String,
              it[1] as String,
              it[2] as String?
            )))
          } else {
            continuation.resumeWith(Result.success(Unit))
          }
        } else {
          continuation.resumeWith(Result.failure(EngineApiPigeonUtils.createConnectionError(channelName)))
        } 
      }
    }
  }
  /**
   * The route travels as one JSON string and is not parsed or checked here.
   */
  suspend fun onRouteChanged(routeJsonArg: String) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
    suspendCancellableCoroutine<Unit> { continuation ->
      val channelName = "dev.flutter.pigeon.drive_earn.EngineEvents.onRouteChanged$separatedMessageChannelSuffix"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(routeJsonArg)
      ) {
        if (it is List<*>) {
          if (it.size > 1) {
            continuation.resumeWith(Result.failure(FlutterError(
              it[0] as String,
              it[1] as String,
              it[2] as String?
            )))
          } else {
            continuation.resumeWith(Result.success(Unit))
          }
        } else {
          continuation.resumeWith(Result.failure(EngineApiPigeonUtils.createConnectionError(channelName)))
        } 
      }
    }
  }
  /**
   * Unlike the other events, this sends a null message rather than a list, since there are no
   * arguments.
   */
  suspend fun onDriveEnded() {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
    suspendCancellableCoroutine<Unit> { continuation ->
      val channelName = "dev.flutter.pigeon.drive_earn.EngineEvents.onDriveEnded$separatedMessageChannelSuffix"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(null
      ) {
        if (it is List<*>) {
          if (it.size > 1) {
            continuation.resumeWith(Result.failure(FlutterError(
              it[0] as String,
              it[1] as String,
              it[2] as String?
            )))
          } else {
            continuation.resumeWith(Result.success(Unit))
          }
        } else {
          continuation.resumeWith(Result.failure(EngineApiPigeonUtils.createConnectionError(channelName)))
        } 
      }
    }
  }
  /**
   * Passes only the error code string, and replies are handled as in onPosition.
   */
  suspend fun onEngineError(codeArg: String) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
    suspendCancellableCoroutine<Unit> { continuation ->
      val channelName = "dev.flutter.pigeon.drive_earn.EngineEvents.onEngineError$separatedMessageChannelSuffix"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(codeArg)
      ) {
        if (it is List<*>) {
          if (it.size > 1) {
            continuation.resumeWith(Result.failure(FlutterError(
              it[0] as String,
              it[1] as String,
              it[2] as String?
            )))
          } else {
            continuation.resumeWith(Result.success(Unit))
          }
        } else {
          continuation.resumeWith(Result.failure(EngineApiPigeonUtils.createConnectionError(channelName)))
        } 
      }
    }
  }
}
