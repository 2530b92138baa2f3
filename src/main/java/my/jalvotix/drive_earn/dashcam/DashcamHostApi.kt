/*
 * Connects a native dashcam implementation to Dart through Flutter message channels. The interface
 * lists the operations, and setUp binds each one to its own BasicMessageChannel, named after the
 * method. All of these channels share one lazily built codec. Each handler unpacks the positional
 * argument list and calls the matching method. It then replies with a one-element list holding the
 * result, or with what DashcamApiPigeonUtils.wrapError builds from any Throwable. Suspending
 * methods run in a fresh coroutine on the main dispatcher and reply when they finish, and passing
 * a null api removes every handler for that suffix.
 */
package my.jalvotix.drive_earn.dashcam

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Native dashcam control plane. */
interface DashcamHostApi {
  /**
   * Reached with no arguments. Its String becomes the only element of the reply list, and anything
   * it throws is sent back as an error reply instead.
   */
  fun settings(): String

  /**
   * Receives index 0 of the message as a non-null String, and its String result is replied
   * unchanged. The handler itself does no JSON parsing or checking.
   */
  fun saveSettings(json: String): String

  /**
   * Arguments arrive positionally, with ids at index 0 and locked at index 1. There is no return
   * value, so a successful call replies listOf(null). An empty ids list is passed through without
   * any check.
   */
  fun setLocked(ids: List<String>, locked: Boolean)

  /**
   * Has the same reply shape as setLocked. Success is a one-element list containing null, and a
   * throw becomes the wrapped error.
   */
  fun delete(ids: List<String>)

  /**
   * Runs inside the message handler, and the reply is sent only after this returns. A long-running
   * implementation therefore holds back its own reply.
   */
  fun share(ids: List<String>)

  /**
   * The Long is put into the reply list as is, and the shared codec writes it.
   */
  fun usedBytes(): Long

  /**
   * The decoded message is cast to Map<String, String> without checking its entries, because
   * generic types are erased. Dart must therefore send string keys and values, or a later use of
   * an entry fails with a class cast error.
   */
  fun setTexts(texts: Map<String, String>)

  /**
   * Takes no arguments and replies with its String, following the same pattern as settings.
   */
  fun adasSettings(): String

  /**
   * Receives its JSON text at index 0 and replies with the String it returns.
   */
  fun saveAdasSettings(json: String): String

  /**
   * Nullable: a null result still gets wrapped as listOf(null), which has the same reply shape as
   * a method with no return value.
   */
  fun watch(): String?

  fun unwatch()

  /**
   * reason is read from index 0. The IncidentInfo it returns is placed in the reply list and
   * encoded by the shared codec.
   */
  fun incidentStart(reason: String): IncidentInfo

  /**
   * Suspending. Its handler launches a coroutine on Dispatchers.Main and returns at once, so the
   * reply can be sent well after the message arrived.
   */
  suspend fun requestPermission(audio: Boolean): Boolean

  /**
   * Also suspending. A null result and a thrown error both produce a reply but in different
   * shapes: listOf(null) versus the wrapped error.
   */
  suspend fun incidentStill(): Long?

  fun incidentEnd()

  /**
   * The handler does no lookup or check of its own. For an unknown id, Dart receives whatever this
   * returns, and null arrives as listOf(null).
   */
  fun incident(id: String): IncidentInfo?

  fun incidents(): List<IncidentInfo>

  /**
   * contextJson is cast with as String?, so Dart may send null at index 1. id at index 0 is cast
   * as non-null, and a null there fails before this is called.
   */
  suspend fun incidentFinish(id: String, contextJson: String?): PackResult

  /**
   * Follows the same argument rules as incidentFinish: a non-null id at index 0 and an optional
   * receiptJson at index 1. It runs in its own main-dispatcher coroutine.
   */
  suspend fun incidentSeal(id: String, receiptJson: String?): PackResult

  /**
   * id is read from index 0 and stills from index 1, a Boolean that must not be null. The returned
   * list is replied as a single element.
   */
  suspend fun incidentPlates(id: String, stills: Boolean): List<PlateSuggestion>

  /**
   * The annotation declares the checked exception for Java callers. In the handler, a
   * JSONException is caught like any other Throwable and turned into an error reply.
   */
  @Throws(JSONException::class)
  fun adasHardware(): String

  /**
   * Takes a single id and returns nothing, so success replies listOf(null).
   */
  fun incidentDelete(id: String)

  /**
   * Takes three positional Strings, id, title and text, at indexes 0, 1 and 2, and all three must
   * be non-null.
   */
  fun incidentShare(id: String, title: String, text: String)

  /**
   * Nullable String result. A null reply cannot be told apart by shape from a void success.
   */
  fun start(): String?

  fun calibration(): String

  /**
   * Receives its JSON text at index 0 and replies with the returned String, following the same
   * pattern as saveSettings and saveAdasSettings.
   */
  fun saveCalibration(json: String): String

  /**
   * Nullable String result, wrapped in the same way as start and watch.
   */
  fun preview(): String?

  fun stop()

  /**
   * Takes no arguments and returns nothing. The reply is listOf(null) on success.
   */
  fun lock()

  /**
   * Suspending, so its reply is sent from a coroutine on the main dispatcher once the photo call
   * resumes.
   */
  suspend fun photo(): String?

  fun status(): DashcamStatus

  /**
   * The Long is replied as is.
   */
  fun texture(): Long

  /**
   * The returned list is sent as one element of the reply list, not spread across it.
   */
  fun footage(): List<Footage>

  /**
   * Holds the shared codec and the registration routine, so callers need no instance to bind or
   * unbind an implementation.
   */
  companion object {
    /** The codec used by DashcamHostApi. */
    val codec: MessageCodec<Any?> by lazy {
        // The lazy delegate builds this once, on first access, with its default synchronized mode.
        // Every channel created in setUp then reuses that same instance.
        DashcamApiPigeonCodec()
    }
    /** Sets up an instance of `DashcamHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(
      binaryMessenger: BinaryMessenger,
      api: DashcamHostApi?,
      messageChannelSuffix: String = ""
    ) {
      // A suffix is joined with a leading dot. For example, "cam" gives
      // "...DashcamHostApi.settings.cam", while the default empty suffix leaves the base name
      // unchanged, so several implementations can coexist under different suffixes.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block scopes its own channel value, so the same name is reused for every method
      // below.
      run {
          // Dart must send to exactly this name, including any suffix, or the message has no
          // handler.
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.settings$separatedMessageChannelSuffix", codec)
          // A null api takes the else branch, which unregisters this channel. Calling setUp again
          // with null therefore detaches a previously bound implementation.
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // The result is wrapped in a one-element list, so Dart always unpacks
                      // position 0 for a success value.
                      listOf(api.settings())
                  } catch (exception: Throwable) {
                      // Any Throwable, including Errors, is caught here, so a failing
                      // implementation still produces a reply rather than leaving the Dart call
                      // waiting.
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  // Each message gets exactly one reply, sent from this handler after the try
                  // finishes.
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.saveSettings$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  // The cast runs before the try, so only the api call is covered by the error
                  // wrapping. A missing or wrongly typed argument throws from the handler itself.
                  val jsonArg = args[0] as String
                  val wrapped: List<Any?> = try {
                      listOf(api.saveSettings(jsonArg))
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.setLocked$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idsArg = args[0] as List<String>
                  val lockedArg = args[1] as Boolean
                  val wrapped: List<Any?> = try {
                      api.setLocked(idsArg, lockedArg)
                      // A void method still replies, with a list holding null, so Dart can tell
                      // that the call completed.
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.delete$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idsArg = args[0] as List<String>
                  val wrapped: List<Any?> = try {
                      api.delete(idsArg)
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.share$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idsArg = args[0] as List<String>
                  val wrapped: List<Any?> = try {
                      api.share(idsArg)
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.usedBytes$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // Follows the same pattern as settings: no arguments are read, and the
                      // result is replied as element 0.
                      listOf(api.usedBytes())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.setTexts$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  // The unchecked generic cast of the argument list applies here: the map's
                  // entries are not verified at this point.
                  val textsArg = args[0] as Map<String, String>
                  val wrapped: List<Any?> = try {
                      api.setTexts(textsArg)
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.adasSettings$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      listOf(api.adasSettings())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.saveAdasSettings$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val jsonArg = args[0] as String
                  val wrapped: List<Any?> = try {
                      listOf(api.saveAdasSettings(jsonArg))
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.watch$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // watch may return null, which arrives as listOf(null).
                      listOf(api.watch())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.unwatch$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      api.unwatch()
                      // unwatch has no result, so completion is signalled with a null element.
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentStart$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val reasonArg = args[0] as String
                  val wrapped: List<Any?> = try {
                      // The IncidentInfo goes into the reply unconverted, and the codec handles
                      // its encoding.
                      listOf(api.incidentStart(reasonArg))
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.requestPermission$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val audioArg = args[0] as Boolean
                  // A new CoroutineScope is created for each message and not kept anywhere. The
                  // handler returns immediately, and the reply is sent from inside the coroutine
                  // after the suspend call resumes.
                  CoroutineScope(Dispatchers.Main).launch {
                      val wrapped: List<Any?> = try {
                          // The try sits inside the coroutine so that failures from the suspended
                          // call, cancellation included since Throwable is caught, still produce a
                          // reply.
                          listOf(api.requestPermission(audioArg))
                      } catch (exception: Throwable) {
                          DashcamApiPigeonUtils.wrapError(exception)
                      }
                      reply.reply(wrapped)
                  }
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentStill$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  CoroutineScope(Dispatchers.Main).launch {
                      val wrapped: List<Any?> = try {
                          // incidentStill takes no arguments, so the message itself is ignored and
                          // only the coroutine is started.
                          listOf(api.incidentStill())
                      } catch (exception: Throwable) {
                          DashcamApiPigeonUtils.wrapError(exception)
                      }
                      reply.reply(wrapped)
                  }
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentEnd$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      api.incidentEnd()
                      // incidentEnd returns nothing, and completion is signalled with
                      // listOf(null).
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incident$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idArg = args[0] as String
                  val wrapped: List<Any?> = try {
                      // A null from incident is wrapped just like a found value, giving
                      // listOf(null).
                      listOf(api.incident(idArg))
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidents$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      listOf(api.incidents())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentFinish$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idArg = args[0] as String
                  // This is the only place besides incidentSeal where an argument is cast as
                  // nullable. A null at index 1 is passed through to incidentFinish unchanged.
                  val contextJsonArg = args[1] as String?
                  CoroutineScope(Dispatchers.Main).launch {
                      val wrapped: List<Any?> = try {
                          // The PackResult is replied once the suspend call completes on the main
                          // dispatcher.
                          listOf(api.incidentFinish(idArg, contextJsonArg))
                      } catch (exception: Throwable) {
                          DashcamApiPigeonUtils.wrapError(exception)
                      }
                      reply.reply(wrapped)
                  }
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentSeal$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idArg = args[0] as String
                  // receiptJson may be null, and the cast accepts it.
                  val receiptJsonArg = args[1] as String?
                  CoroutineScope(Dispatchers.Main).launch {
                      val wrapped: List<Any?> = try {
                          listOf(api.incidentSeal(idArg, receiptJsonArg))
                      } catch (exception: Throwable) {
                          DashcamApiPigeonUtils.wrapError(exception)
                      }
                      reply.reply(wrapped)
                  }
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentPlates$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idArg = args[0] as String
                  // The Boolean cast is non-null, so a null at index 1 throws here, before the
                  // coroutine is launched.
                  val stillsArg = args[1] as Boolean
                  CoroutineScope(Dispatchers.Main).launch {
                      val wrapped: List<Any?> = try {
                          // The plate list is replied as a single element once incidentPlates
                          // resumes.
                          listOf(api.incidentPlates(idArg, stillsArg))
                      } catch (exception: Throwable) {
                          DashcamApiPigeonUtils.wrapError(exception)
                      }
                      reply.reply(wrapped)
                  }
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.adasHardware$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // A JSONException declared by adasHardware lands in the catch below like any
                      // other Throwable.
                      listOf(api.adasHardware())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentDelete$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idArg = args[0] as String
                  val wrapped: List<Any?> = try {
                      // incidentDelete returns nothing, so a successful call replies listOf(null).
                      api.incidentDelete(idArg)
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.incidentShare$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val idArg = args[0] as String
                  val titleArg = args[1] as String
                  // The three Strings are read by position, so Dart must send them as id, title,
                  // text.
                  val textArg = args[2] as String
                  val wrapped: List<Any?> = try {
                      api.incidentShare(idArg, titleArg, textArg)
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.start$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // start's nullable result is wrapped without any check.
                      listOf(api.start())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.calibration$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      listOf(api.calibration())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.saveCalibration$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { message, reply ->
                  val args = message as List<Any?>
                  val jsonArg = args[0] as String
                  val wrapped: List<Any?> = try {
                      // The returned String is replied unchanged, with no parsing in the handler.
                      listOf(api.saveCalibration(jsonArg))
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.preview$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // preview's null result and a void success share the same reply shape.
                      listOf(api.preview())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.stop$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      api.stop()
                      // stop's completion is signalled with a null element.
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.lock$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      api.lock()
                      // lock takes no arguments and replies listOf(null) on success.
                      listOf(null)
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.photo$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  CoroutineScope(Dispatchers.Main).launch {
                      val wrapped: List<Any?> = try {
                          listOf(api.photo())
                      } catch (exception: Throwable) {
                          DashcamApiPigeonUtils.wrapError(exception)
                      }
                      reply.reply(wrapped)
                  }
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.status$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // The DashcamStatus object is placed in the reply list and encoded by the
                      // shared codec.
                      listOf(api.status())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.texture$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // The Long from texture is replied as element 0.
                      listOf(api.texture())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
      run {
          val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.DashcamHostApi.footage$separatedMessageChannelSuffix", codec)
          if (api != null) {
              channel.setMessageHandler { _, reply ->
                  val wrapped: List<Any?> = try {
                      // footage's list is replied as one element. An empty list is still a success
                      // reply, not an error.
                      listOf(api.footage())
                  } catch (exception: Throwable) {
                      DashcamApiPigeonUtils.wrapError(exception)
                  }
                  reply.reply(wrapped)
              }
          } else {
              channel.setMessageHandler(null)
          }
      }
    }
  }
}
