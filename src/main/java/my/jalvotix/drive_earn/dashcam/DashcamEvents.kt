/*
 * Delivers dashcam events from the Android side to Dart over Pigeon basic message channels, and
 * suspends each caller until Dart answers. Every method builds its channel name from a fixed
 * prefix, the event name and the optional suffix. It then opens a fresh BasicMessageChannel with
 * the shared codec and sends its arguments as a positional list. The reply decides the outcome: a
 * list of at most one entry resumes normally, a longer list becomes a DashcamError, and anything
 * else becomes a connection error. Instances hold only the messenger and suffix, so calls need no
 * particular order.
 */
package my.jalvotix.drive_earn.dashcam

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * The suffix lets several instances talk on separate sets of channels; leaving it empty keeps the
 * base names.
 */
class DashcamEvents(
    private val binaryMessenger: BinaryMessenger,
    private val messageChannelSuffix: String = ""
) {
    companion object {
        /** The codec used by DashcamEvents. */
        val codec: MessageCodec<Any?> by lazy {
            DashcamApiPigeonCodec()
        }
    }

    suspend fun onAdas(
        warningArg: AdasWarning
    ) {
        // For suffix "rear" the channel ends in "onAdas.rear"; an empty suffix adds nothing, so no
        // stray dot appears.
        val separatedMessageChannelSuffix =
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName =
                "dev.flutter.pigeon.drive_earn.DashcamEvents.onAdas$separatedMessageChannelSuffix"
            // A new channel object is made for each send; it only sends and registers no handler.
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            channel.send(listOf(warningArg)) {
                if (it is List<*>) {
                    // More than one element means the reply carries an error (code, message, details).
                    if (it.size > 1) {
                        // An error reply is read by position as code, message and details, where
                        // only details may be null.
                        continuation.resumeWithException(
                            DashcamError(it[0] as String, it[1] as String, it[2] as String?)
                        )
                    } else {
                        // Empty and one-element lists both count as success, since the reply value
                        // is ignored.
                        continuation.resume(Unit)
                    }
                } else {
                    // A reply that is not a list, such as null when nothing answers on the Dart
                    // side, is reported as a connection error naming this channel.
                    continuation.resumeWithException(
                        DashcamApiPigeonUtils.createConnectionError(channelName)
                    )
                }
            }
        }
    }

    /**
     * Same send-and-await pattern as onAdas, on the onAdasView channel with the view as the sole
     * argument.
     */
    suspend fun onAdasView(
        viewArg: AdasView
    ) {
        val separatedMessageChannelSuffix =
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName =
                "dev.flutter.pigeon.drive_earn.DashcamEvents.onAdasView$separatedMessageChannelSuffix"
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            channel.send(listOf(viewArg)) {
                if (it is List<*>) {
                    if (it.size > 1) {
                        continuation.resumeWithException(
                            DashcamError(it[0] as String, it[1] as String, it[2] as String?)
                        )
                    } else {
                        continuation.resume(Unit)
                    }
                } else {
                    continuation.resumeWithException(
                        DashcamApiPigeonUtils.createConnectionError(channelName)
                    )
                }
            }
        }
    }

    suspend fun onFootageChanged(
    ) {
        val separatedMessageChannelSuffix =
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName =
                "dev.flutter.pigeon.drive_earn.DashcamEvents.onFootageChanged$separatedMessageChannelSuffix"
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            // With no arguments the message is null itself, not an empty list.
            channel.send(null) {
                if (it is List<*>) {
                    if (it.size > 1) {
                        continuation.resumeWithException(
                            DashcamError(it[0] as String, it[1] as String, it[2] as String?)
                        )
                    } else {
                        continuation.resume(Unit)
                    }
                } else {
                    continuation.resumeWithException(
                        DashcamApiPigeonUtils.createConnectionError(channelName)
                    )
                }
            }
        }
    }

    suspend fun onIncident(
        idArg: String,
        openedArg: Boolean
    ) {
        val separatedMessageChannelSuffix =
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName =
                "dev.flutter.pigeon.drive_earn.DashcamEvents.onIncident$separatedMessageChannelSuffix"
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            // Arguments travel by position, so id stays first and opened second.
            channel.send(listOf(idArg, openedArg)) {
                if (it is List<*>) {
                    if (it.size > 1) {
                        continuation.resumeWithException(
                            DashcamError(it[0] as String, it[1] as String, it[2] as String?)
                        )
                    } else {
                        continuation.resume(Unit)
                    }
                } else {
                    continuation.resumeWithException(
                        DashcamApiPigeonUtils.createConnectionError(channelName)
                    )
                }
            }
        }
    }

    suspend fun onStatus(
        statusArg: DashcamStatus
    ) {
        val separatedMessageChannelSuffix =
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName =
                "dev.flutter.pigeon.drive_earn.DashcamEvents.onStatus$separatedMessageChannelSuffix"
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            // Same reply handling as the other events; a DashcamError here carries whatever code
            // Dart returned.
            channel.send(listOf(statusArg)) {
                if (it is List<*>) {
                    if (it.size > 1) {
                        continuation.resumeWithException(
                            DashcamError(it[0] as String, it[1] as String, it[2] as String?)
                        )
                    } else {
                        continuation.resume(Unit)
                    }
                } else {
                    continuation.resumeWithException(
                        DashcamApiPigeonUtils.createConnectionError(channelName)
                    )
                }
            }
        }
    }
}
