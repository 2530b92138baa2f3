/*
 * Connects the Dart screen to an EngineHostApi implementation over Flutter message channels. setUp
 * registers one BasicMessageChannel per interface method, and all of them share the lazily built
 * codec. Each handler unpacks the decoded argument list by position, calls the matching method and
 * answers through reply once that call returns or throws. Plain methods are called inside the
 * message callback before it returns. Suspending ones read their arguments first, then launch a
 * coroutine and reply only when the call completes. Any Throwable from the implementation becomes
 * an error reply. Passing a null api clears every handler under the given suffix.
 */
package my.jalvotix.drive_earn.engine

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The navigation engine, called from the screen (Dart).
 *
 * One channel a method, `dev.flutter.pigeon.drive_earn.EngineHostApi.<method>`: the arguments arrive as one
 * positional list; the reply is a one-element list with the result, or code, message and details
 * of an error. Dart ints arrive as Int when they fit 32 bits and are widened to Long. Suspending
 * methods run in a coroutine on the main thread and reply when they finish.
 */
interface EngineHostApi {
  /**
   * Takes no arguments, so its handler ignores the incoming message and drops any payload Dart
   * sends; the Boolean comes back as the reply's only element.
   */
  fun isOnline(): Boolean

  /**
   * requested may arrive null because args[0] is cast to String?, while phoneLanguages at args[1]
   * must be a non-null list; the String returned is what the caller receives.
   */
  fun setLanguage(requested: String?, phoneLanguages: List<String>): String

  /**
   * The List<String> cast in the handler is unchecked under JVM erasure. A non-String element
   * would fail only where the implementation reads it, which is inside the try, so it becomes an
   * error reply.
   */
  fun texts(keys: List<String>): Map<String, String>

  /**
   * A Unit method: after it returns, the handler replies with a one-element list holding null.
   * Neither argument may be null, since both are cast to non-null String before the call.
   */
  fun configureService(baseUrl: String, token: String)

  /**
   * Suspending: the handler launches it on Dispatchers.Main in a fresh CoroutineScope for each
   * message and waits for its Boolean before replying. The message callback itself returns right
   * after launch.
   */
  suspend fun requestNotificationPermission(): Boolean

  /**
   * Handled the same way as requestNotificationPermission. The scope created for the call is not
   * stored, so this handler keeps no way to cancel it.
   */
  suspend fun requestLocationPermission(): Boolean

  /**
   * timeoutMs comes in as Int or Long and is widened before the coroutine starts. A null Position
   * is sent as listOf(null), the same reply shape as a Unit method's success.
   */
  suspend fun currentPosition(timeoutMs: Long): Position?

  fun watchPosition(on: Boolean)

  fun freeRunning(): Boolean

  /**
   * Takes seven positional arguments, args[0] to args[6], and all are cast before launch. A
   * missing or mistyped one throws in the message callback, outside the try, and is not turned
   * into an error reply by this handler.
   */
  suspend fun routeTo(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double, prefs: RoutePrefs, alternatives: Long, via: List<Double>): String

  /**
   * stops arrives through an unchecked List<Double> cast. A null result is sent as a single null
   * element, not as an error.
   */
  fun withStop(routeJson: String, stops: List<Double>, lat: Double, lon: Double): List<Double>?

  fun stopSearchPoints(routeJson: String, along: Double): List<Double>

  /**
   * hits must decode to LocalPlace objects, which relies on the shared codec; the List<LocalPlace>
   * cast checks only that args[2] is a List, not its elements.
   */
  fun rankStops(routeJson: String, along: Double, hits: List<LocalPlace>, speedKmh: Double): List<StopOffer>

  /**
   * Suspending, with via as its only argument; the String result is replied after the coroutine
   * completes.
   */
  suspend fun rerouteWithStops(via: List<Double>): String

  /**
   * A Unit method taking only routeJson. The reply is sent after startDrive returns, so Dart
   * learns the call finished only once the implementation's synchronous work is done.
   */
  fun startDrive(routeJson: String)

  /**
   * speedKmh must arrive as a Double. The handler casts args[1] directly, with none of the Int
   * widening used for Long parameters, and a Kotlin Int fails an as-Double cast.
   */
  fun startSimulation(routeJson: String, speedKmh: Double)

  fun startFree()

  fun setSimulationSpeed(speedKmh: Double)

  fun setVoiceOn(on: Boolean)

  /**
   * language may be null: args[0] is cast to String?, so a Dart null reaches the implementation as
   * null instead of failing the cast.
   */
  fun setVoiceChoice(language: String?)

  fun testVoice()

  fun voiceLanguages(): List<String>

  fun voiceState(): VoiceState

  fun openVoiceSettings()

  fun onUnmeteredNetwork(): Boolean

  /**
   * A RunningDrive? result: null is replied as a single null element, and a non-null object is
   * encoded by the shared codec.
   */
  fun runningDrive(): RunningDrive?

  fun stop()

  /**
   * Suspending with a nullable String result; allowMobileData is read from args[0] before the
   * coroutine starts.
   */
  suspend fun startPackDownload(allowMobileData: Boolean): String?

  suspend fun packStatus(refresh: Boolean): PackStatus

  fun cancelPackDownload()

  fun deletePack()

  /**
   * key is passed straight through; the handler checks nothing beyond the cast to String.
   */
  fun onProblem(key: String)

  /**
   * Both coordinates are nullable and each is cast to Double? on its own. One may be null while
   * the other is set, and the implementation receives that mix as is.
   */
  fun emergencyCalls(lat: Double?, lon: Double?): List<CallRow>

  /**
   * No arguments; the Double returned is the reply's only element.
   */
  fun emergencyRadiusKm(): Double

  fun dial(number: String)

  /**
   * lat and lon are nullable, as in emergencyCalls. limit is a Long: for example, a Dart 20
   * arrives as Int 20 and is passed on as 20L.
   */
  fun searchPlaces(text: String, lat: Double?, lon: Double?, limit: Long): List<LocalPlace>

  /**
   * Nullable result: a Conditions value, or null replied as a single null element.
   */
  fun conditions(json: String): Conditions?

  fun nearbyPlaces(category: String, lat: Double, lon: Double, limit: Long, radiusKm: Double): List<LocalPlace>

  /**
   * Takes only category; the reply is a list of AheadPlace values encoded by the shared codec.
   */
  fun placesAhead(category: String): List<AheadPlace>

  fun offlineMapDir(): String

  fun distanceAlong(): Double

  fun setWarnings(limits: Boolean, curves: Boolean, cameras: Boolean)

  /**
   * Returns a flat List<Double>; this layer imposes no structure on it.
   */
  fun camerasOnRoute(): List<Double>

  fun markAnswered(id: String)

  fun setIncidents(json: String): List<IncidentItem>

  fun steps(routeJson: String): List<StepItem>

  /**
   * steps and preview both take only routeJson and run synchronously, so whatever work they do
   * happens inside the message callback.
   */
  fun preview(routeJson: String): GuidanceUpdate

  /**
   * Holds the shared codec and setUp; both are reached without an instance, which is what lets
   * setUp be called with a null api.
   */
  companion object {
    /** The codec used by EngineHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Created on first access to codec, then shared by every channel setUp builds. The default
      // mode of Kotlin's lazy synchronizes that first creation.
      EngineApiPigeonCodec()
    }
    /** Sets up an instance of `EngineHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: EngineHostApi?, messageChannelSuffix: String = "") {
      // Suffix example: "" leaves names unchanged, while "second" gives ".second", so isOnline
      // listens on dev.flutter.pigeon.drive_earn.EngineHostApi.isOnline.second. Dart must use the
      // same suffix to reach these handlers.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block scopes one channel val, so the same local name can be reused for every
      // method.
      run {
        // Creating the channel registers nothing by itself; only setMessageHandler below binds or
        // clears the handler for this name on binaryMessenger.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.isOnline$separatedMessageChannelSuffix", codec)
        // With a non-null api, the handler replaces whatever was registered for this name before,
        // so calling setUp twice leaves only the latest api answering.
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.isOnline())
            } catch (exception: Throwable) {
              // Catching Throwable turns errors as well as exceptions into the list built by
              // wrapError, instead of letting them leave the callback.
              EngineApiPigeonUtils.wrapError(exception)
            }
            // The reply is sent inside the same callback, after the call has finished.
            reply.reply(wrapped)
          }
        } else {
          // A null api detaches this name, so later messages on it find no handler from this code.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.setLanguage$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // This cast accepts a Dart null, but the List cast on the next line does not; both
            // happen before the try.
            val requestedArg = args[0] as String?
            val phoneLanguagesArg = args[1] as List<String>
            val wrapped: List<Any?> = try {
              listOf(api.setLanguage(requestedArg, phoneLanguagesArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.texts$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val keysArg = args[0] as List<String>
            val wrapped: List<Any?> = try {
              listOf(api.texts(keysArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.configureService$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val baseUrlArg = args[0] as String
            val tokenArg = args[1] as String
            val wrapped: List<Any?> = try {
              api.configureService(baseUrlArg, tokenArg)
              // Unit methods still reply with a one-element list holding null, so any call that
              // throws nothing gets the success shape.
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.requestNotificationPermission$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            CoroutineScope(Dispatchers.Main).launch {
              // The try sits inside the coroutine, so exceptions thrown after a suspension are
              // also caught and still produce a reply.
              val wrapped: List<Any?> = try {
                listOf(api.requestNotificationPermission())
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              // reply is called from the coroutine, after the callback that received the message
              // has already returned.
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.requestLocationPermission$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.requestLocationPermission())
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.currentPosition$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Example: a timeoutMs of 8000 arrives as Int and becomes 8000L, and a value above
            // 2147483647 arrives as Long and passes through. Any other value, null included, fails
            // the Long cast.
            val timeoutMsArg = args[0].let { if (it is Int) it.toLong() else it as Long }
            // The argument is decoded before launch, so a bad timeout fails synchronously and no
            // coroutine is started.
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.currentPosition(timeoutMsArg))
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.watchPosition$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // on must be a non-null Boolean; a null or any other type throws here, before the try.
            val onArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.watchPosition(onArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.freeRunning$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.freeRunning())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.routeTo$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val fromLatArg = args[0] as Double
            val fromLonArg = args[1] as Double
            val toLatArg = args[2] as Double
            val toLonArg = args[3] as Double
            // RoutePrefs is known here only as whatever object the codec decoded; if the codec
            // produced something else, the cast throws before launch.
            val prefsArg = args[4] as RoutePrefs
            // alternatives goes through the same Int-or-Long widening as timeoutMs; for example, 2
            // arrives as Int and is passed on as 2L.
            val alternativesArg = args[5].let { if (it is Int) it.toLong() else it as Long }
            // via's elements are not checked by this cast, and its length is left to routeTo.
            val viaArg = args[6] as List<Double>
            // A new CoroutineScope for each call means concurrent routeTo messages run
            // independently. Each gets its own reply when its own call finishes, in whatever order
            // they complete.
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.routeTo(fromLatArg, fromLonArg, toLatArg, toLonArg, prefsArg, alternativesArg, viaArg))
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.withStop$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            // stops is an unchecked List<Double>. The lat and lon that follow are required
            // Doubles, unlike the nullable pair in emergencyCalls.
            val stopsArg = args[1] as List<Double>
            val latArg = args[2] as Double
            val lonArg = args[3] as Double
            val wrapped: List<Any?> = try {
              listOf(api.withStop(routeJsonArg, stopsArg, latArg, lonArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.stopSearchPoints$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            // along is a Double taken from args[1]; no bounds are applied to it here.
            val alongArg = args[1] as Double
            val wrapped: List<Any?> = try {
              listOf(api.stopSearchPoints(routeJsonArg, alongArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.rankStops$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            val alongArg = args[1] as Double
            // Elements of hits are LocalPlace only if the codec decoded them that way; the cast
            // itself checks the List alone.
            val hitsArg = args[2] as List<LocalPlace>
            val speedKmhArg = args[3] as Double
            val wrapped: List<Any?> = try {
              listOf(api.rankStops(routeJsonArg, alongArg, hitsArg, speedKmhArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.rerouteWithStops$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val viaArg = args[0] as List<Double>
            // Uses the same launch pattern as routeTo, so a slow reroute does not hold up the
            // message callback.
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.rerouteWithStops(viaArg))
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.startDrive$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            val wrapped: List<Any?> = try {
              api.startDrive(routeJsonArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.startSimulation$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            val speedKmhArg = args[1] as Double
            val wrapped: List<Any?> = try {
              api.startSimulation(routeJsonArg, speedKmhArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.startFree$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.startFree()
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.setSimulationSpeed$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val speedKmhArg = args[0] as Double
            val wrapped: List<Any?> = try {
              api.setSimulationSpeed(speedKmhArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.setVoiceOn$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val onArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.setVoiceOn(onArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.setVoiceChoice$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val languageArg = args[0] as String?
            val wrapped: List<Any?> = try {
              api.setVoiceChoice(languageArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.testVoice$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // testVoice's reply only confirms that the call returned; it carries no result.
              api.testVoice()
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.voiceLanguages$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.voiceLanguages())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.voiceState$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The VoiceState object is encoded by the shared codec when the reply is sent.
              listOf(api.voiceState())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.openVoiceSettings$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.openVoiceSettings()
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.onUnmeteredNetwork$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.onUnmeteredNetwork())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.runningDrive$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.runningDrive())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.stop$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.stop()
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.startPackDownload$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val allowMobileDataArg = args[0] as Boolean
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.startPackDownload(allowMobileDataArg))
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.packStatus$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val refreshArg = args[0] as Boolean
            // packStatus always launches a coroutine, even when refresh is false, so its reply is
            // deferred in the same way as startPackDownload's.
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.packStatus(refreshArg))
              } catch (exception: Throwable) {
                EngineApiPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.cancelPackDownload$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.cancelPackDownload()
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.deletePack$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.deletePack()
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.onProblem$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val keyArg = args[0] as String
            val wrapped: List<Any?> = try {
              api.onProblem(keyArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.emergencyCalls$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Both coordinate casts accept null; a non-null value that is not a Double still
            // throws.
            val latArg = args[0] as Double?
            val lonArg = args[1] as Double?
            val wrapped: List<Any?> = try {
              listOf(api.emergencyCalls(latArg, lonArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.emergencyRadiusKm$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.emergencyRadiusKm())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.dial$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val numberArg = args[0] as String
            val wrapped: List<Any?> = try {
              // dial receives the number string exactly as sent; this layer applies no formatting
              // or check.
              api.dial(numberArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.searchPlaces$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val textArg = args[0] as String
            // lat and lon are nullable and limit is widened on the lines after; all four arguments
            // are decoded before the try.
            val latArg = args[1] as Double?
            val lonArg = args[2] as Double?
            val limitArg = args[3].let { if (it is Int) it.toLong() else it as Long }
            val wrapped: List<Any?> = try {
              listOf(api.searchPlaces(textArg, latArg, lonArg, limitArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.conditions$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val jsonArg = args[0] as String
            val wrapped: List<Any?> = try {
              // A null Conditions is replied as a plain null element; only a thrown exception
              // produces the error list.
              listOf(api.conditions(jsonArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.nearbyPlaces$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val categoryArg = args[0] as String
            val latArg = args[1] as Double
            val lonArg = args[2] as Double
            // Uses the same Int-to-Long widening as searchPlaces: a limit of 10 arrives as Int and
            // becomes 10L. radiusKm, however, must already be a Double.
            val limitArg = args[3].let { if (it is Int) it.toLong() else it as Long }
            val radiusKmArg = args[4] as Double
            val wrapped: List<Any?> = try {
              listOf(api.nearbyPlaces(categoryArg, latArg, lonArg, limitArg, radiusKmArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.placesAhead$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val categoryArg = args[0] as String
            val wrapped: List<Any?> = try {
              listOf(api.placesAhead(categoryArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.offlineMapDir$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.offlineMapDir())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.distanceAlong$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // distanceAlong takes no input, so its value can come only from state held by the
              // implementation.
              listOf(api.distanceAlong())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.setWarnings$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The three flags share a type. The order must match the Dart call: args[0] is limits,
            // args[1] is curves and args[2] is cameras, and a swap on either side would still pass
            // every cast.
            val limitsArg = args[0] as Boolean
            val curvesArg = args[1] as Boolean
            val camerasArg = args[2] as Boolean
            val wrapped: List<Any?> = try {
              api.setWarnings(limitsArg, curvesArg, camerasArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.camerasOnRoute$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.camerasOnRoute())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.markAnswered$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val idArg = args[0] as String
            val wrapped: List<Any?> = try {
              api.markAnswered(idArg)
              listOf(null)
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.setIncidents$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val jsonArg = args[0] as String
            val wrapped: List<Any?> = try {
              // setIncidents takes the json string and returns IncidentItem values, and that list
              // is the reply element.
              listOf(api.setIncidents(jsonArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.steps$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            val wrapped: List<Any?> = try {
              listOf(api.steps(routeJsonArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.EngineHostApi.preview$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val routeJsonArg = args[0] as String
            val wrapped: List<Any?> = try {
              // The GuidanceUpdate returned is wrapped like every other result. setUp itself
              // returns nothing that shows whether any handler was bound.
              listOf(api.preview(routeJsonArg))
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // With a null api, this also clears the preview channel, the last name this function
          // manages.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
