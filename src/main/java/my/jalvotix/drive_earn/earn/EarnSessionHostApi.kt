/*
 * Declares the calls Dart makes for earning sessions and uploads, and wires them to Flutter
 * message channels. setUp registers one BasicMessageChannel for each method, named after the
 * method plus an optional suffix, and all of them share the lazily built codec. Each handler reads
 * its arguments from the incoming list by position and calls the api. It replies with a
 * one-element list holding the result, or null for methods that return nothing. A Throwable from
 * the api becomes an error reply through EarnSessionApiPigeonUtils.wrapError. Passing a null api
 * clears the handlers of all fifteen channels instead.
 */
package my.jalvotix.drive_earn.earn

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Earning sessions and uploads, called from Dart; [EarnSessionBridge] implements it. */
interface EarnSessionHostApi {
  /**
   * Dart sends earning, signedIn and consentAccepted in this order; the returned list is the
   * reply's only element.
   */
  fun blockers(earning: Boolean, signedIn: Boolean, consentAccepted: Boolean): List<String>

  /**
   * sessionId comes first in the message, then signedIn and consentAccepted; the result is encoded
   * through codec.
   */
  fun start(sessionId: String, signedIn: Boolean, consentAccepted: Boolean): EarnStartResult

  /**
   * Takes no arguments, like status, uploads and bugDiagnostics; their handlers ignore the
   * incoming message.
   */
  fun end(): EarnSessionStatus

  fun status(): EarnSessionStatus

  fun uploads(): EarnUploadCounts

  /**
   * files arrives as a list of strings and is handed to the api as it came; Dart gets an empty
   * success reply once this returns.
   */
  fun queueBugReport(reportId: String, body: String, files: List<String>)

  /**
   * The String map returned is encoded through codec and sent back as the reply's only element.
   */
  fun bugDiagnostics(): Map<String, String>

  fun queueDriverClip(path: String, startedMs: Long, durationS: Long): String

  /**
   * Both bounds arrive as Longs; the list of Longs returned is sent back as it is.
   */
  fun tripSegments(fromMs: Long, toMs: Long): List<Long>

  /**
   * Arguments are read in the order requestId, sessionId, fromMs, toMs; the Long returned is the
   * reply.
   */
  fun queueTripSegments(requestId: String, sessionId: String, fromMs: Long, toMs: Long): Long

  fun setView(camera: Boolean)

  fun setAccess(url: String?, token: String?, deviceId: String)

  fun setUploadAccess(token: String?, expiresMs: Long)

  /**
   * Each of these setters replies with an empty success once it returns; a Throwable it throws
   * becomes the error reply instead.
   */
  fun setWifiOnly(on: Boolean)

  fun setHeatLimit(limitC: Long)

  companion object {
    /** The codec used by EarnSessionHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Built on first access, no later than the first setUp call, and every channel shares this
      // one instance.
      EarnSessionApiPigeonCodec()
    }
    /** Sets up an instance of `EarnSessionHostApi` to handle messages through the `binaryMessenger`; a null api unregisters them. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: EarnSessionHostApi?, messageChannelSuffix: String = "") {
      // A suffix of "second" gives names such as "...EarnSessionHostApi.end.second", while an
      // empty suffix adds nothing. Two setUp calls with different suffixes therefore register
      // separate sets of channels on one messenger.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        // Each run block builds a fresh channel object for one method. The name alone decides
        // which Dart calls reach the handler, so it has to match the name Dart uses.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.blockers$separatedMessageChannelSuffix", codec)
        // The handler captures api, which stays reachable until setUp runs again for this name
        // with null or another api.
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // These casts run before the try, so a wrong-typed argument throws from the handler
            // instead of becoming an error reply; only exceptions from the api call are wrapped.
            val earningArg = args[0] as Boolean
            val signedInArg = args[1] as Boolean
            val consentAcceptedArg = args[2] as Boolean
            val wrapped: List<Any?> = try {
              // A success reply is a one-element list holding the result.
              listOf(api.blockers(earningArg, signedInArg, consentAcceptedArg))
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            // reply is called once for each message that gets past the casts, on both paths
            // through the try.
            reply.reply(wrapped)
          }
        } else {
          // Clearing the handler unregisters this method for the given suffix.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.start$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sessionIdArg = args[0] as String
            val signedInArg = args[1] as Boolean
            // Same casts as blockers, except that position 0 holds a String sessionId in place of
            // earning.
            val consentAcceptedArg = args[2] as Boolean
            val wrapped: List<Any?> = try {
              listOf(api.start(sessionIdArg, signedInArg, consentAcceptedArg))
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.end$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.end())
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.status$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.status())
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.uploads$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.uploads())
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.queueBugReport$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val reportIdArg = args[0] as String
            val bodyArg = args[1] as String
            // The cast to List<String> is unchecked: the types of the elements are not verified
            // here.
            val filesArg = args[2] as List<String>
            val wrapped: List<Any?> = try {
              api.queueBugReport(reportIdArg, bodyArg, filesArg)
              // For a method with no result, success is a one-element list holding null.
              listOf(null)
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.bugDiagnostics$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.bugDiagnostics())
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.queueDriverClip$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val pathArg = args[0] as String
            // Both numbers must arrive as Long; a number of any other type fails this cast.
            val startedMsArg = args[1] as Long
            val durationSArg = args[2] as Long
            val wrapped: List<Any?> = try {
              listOf(api.queueDriverClip(pathArg, startedMsArg, durationSArg))
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.tripSegments$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val fromMsArg = args[0] as Long
            val toMsArg = args[1] as Long
            val wrapped: List<Any?> = try {
              listOf(api.tripSegments(fromMsArg, toMsArg))
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.queueTripSegments$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Two Strings, then two Longs. Swapping requestId and sessionId on either side would
            // go unnoticed, because both are Strings.
            val requestIdArg = args[0] as String
            val sessionIdArg = args[1] as String
            val fromMsArg = args[2] as Long
            val toMsArg = args[3] as Long
            val wrapped: List<Any?> = try {
              listOf(api.queueTripSegments(requestIdArg, sessionIdArg, fromMsArg, toMsArg))
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.setView$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val cameraArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.setView(cameraArg)
              listOf(null)
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.setAccess$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The String? casts let null through for url and token; deviceId must be non-null or
            // its cast throws.
            val urlArg = args[0] as String?
            val tokenArg = args[1] as String?
            val deviceIdArg = args[2] as String
            val wrapped: List<Any?> = try {
              api.setAccess(urlArg, tokenArg, deviceIdArg)
              listOf(null)
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.setUploadAccess$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // token may be null; expiresMs must be a Long.
            val tokenArg = args[0] as String?
            val expiresMsArg = args[1] as Long
            val wrapped: List<Any?> = try {
              api.setUploadAccess(tokenArg, expiresMsArg)
              listOf(null)
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.setWifiOnly$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val onArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.setWifiOnly(onArg)
              listOf(null)
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EarnSessionHostApi.setHeatLimit$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // limitC is handed on as it came; no range is checked here.
            val limitCArg = args[0] as Long
            val wrapped: List<Any?> = try {
              api.setHeatLimit(limitCArg)
              listOf(null)
            } catch (exception: Throwable) {
              EarnSessionApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // With a null api this clears the last of the fifteen channels, so no EarnSessionHostApi
          // call for this suffix is handled any more.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
