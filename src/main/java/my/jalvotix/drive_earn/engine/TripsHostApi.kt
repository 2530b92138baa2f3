/*
 * Connects the trip screen's calls to an implementation. setUp registers one handler for each
 * declared method on the messenger. Each handler unpacks the positional arguments, calls the api,
 * wraps either the result or the thrown error, and replies. Passing a null api removes the
 * handlers instead. The three suspending methods reply later, from a coroutine, rather than inside
 * the handler.
 */
package my.jalvotix.drive_earn.engine

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Trip history and its backups, called from the screen (Dart).
 *
 * One channel a method, `dev.flutter.pigeon.drive_earn.TripsHostApi.<method>`: the arguments arrive as one
 * positional list; the reply is a one-element list with the result, or code, message and details
 * of an error. Dart ints arrive as Int when they fit 32 bits and are widened to Long. Suspending
 * methods run in a coroutine on the main thread and reply when they finish.
 */
interface TripsHostApi {
  /**
   * The returned list is encoded by the shared codec as the single element of the reply.
   */
  fun listTrips(): List<TripItem>

  fun deleteTrip(id: String)

  fun deleteAllTrips()

  fun keepTrips(): Boolean

  fun setKeepTrips(on: Boolean)

  fun backupIsSealed(text: String): Boolean

  /**
   * A null result is still a success reply, a one-element list that holds null.
   */
  suspend fun shareBackup(passphrase: String): String?

  suspend fun pickBackup(): String?

  suspend fun importBackup(text: String, passphrase: String): BackupResult

  companion object {
    /** The codec used by TripsHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The codec is built on first use and shared by every channel this setUp registers.
      EngineApiPigeonCodec()
    }
    /** Sets up an instance of `TripsHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: TripsHostApi?, messageChannelSuffix: String = "") {
      // With a suffix such as "main", the channel name ends ".listTrips.main", so several
      // instances can register side by side. An empty suffix leaves the base names unchanged.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block scopes its own channel, so all nine blocks can reuse the name.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.listTrips$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // Catching Throwable, not only Exception, means any failure in the api still
              // produces a reply, in the error form.
              listOf(api.listTrips())
            } catch (exception: Throwable) {
              EngineApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // Clearing the handler stops this setUp from answering calls on the channel.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.deleteTrip$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The casts run before the try, so a message of the wrong shape throws from the
            // handler itself instead of being wrapped as an error reply.
            val idArg = args[0] as String
            val wrapped: List<Any?> = try {
              api.deleteTrip(idArg)
              // A method with no result replies with listOf(null), keeping the one-element success
              // form.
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.deleteAllTrips$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.deleteAllTrips()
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.keepTrips$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.keepTrips())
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.setKeepTrips$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // setKeepTrips takes the Boolean as the only element, at index 0.
            val onArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.setKeepTrips(onArg)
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.backupIsSealed$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val textArg = args[0] as String
            val wrapped: List<Any?> = try {
              // The Boolean result is wrapped like any other return value.
              listOf(api.backupIsSealed(textArg))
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.shareBackup$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val passphraseArg = args[0] as String
            // Each call gets a fresh scope on the main thread. The handler returns at once, and
            // the reply is sent only when shareBackup finishes or throws.
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.shareBackup(passphraseArg))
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.pickBackup$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                listOf(api.pickBackup())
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.drive_earn.TripsHostApi.importBackup$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val textArg = args[0] as String
            // The arguments come in the declared order: the text at index 0 and the passphrase at
            // index 1.
            val passphraseArg = args[1] as String
            CoroutineScope(Dispatchers.Main).launch {
              val wrapped: List<Any?> = try {
                // The BackupResult is encoded by the same codec as the other replies.
                listOf(api.importBackup(textArg, passphraseArg))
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
    }
  }
}
