/*
 * Pushes session status and upload counts to the Flutter side over basic message channels,
 * suspending the caller until a reply arrives. Each method builds its channel name from a fixed
 * prefix plus the optional instance suffix, sends its argument as a one-element list, and turns
 * the reply into a normal return or an exception. Calls share no mutable state.
 */
package my.jalvotix.drive_earn.earn

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

class EarnSessionEvents(
    private val binaryMessenger: BinaryMessenger,
    private val messageChannelSuffix: String = ""
) {
    companion object {
        /** The codec used by EarnSessionEvents. */
        val codec: MessageCodec<Any?> by lazy {
            EarnSessionApiPigeonCodec()
        }
    }
    suspend fun onStatus(statusArg: EarnSessionStatus) {
        // A suffix of "a" yields ".a" appended to the channel name, while an empty suffix appends
        // nothing.
        val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName = "dev.flutter.pigeon.drive_earn.EarnSessionEvents.onStatus$separatedMessageChannelSuffix"
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            channel.send(listOf(statusArg)) {
                // A list of two or more elements is read as code, message and details and raised
                // as EarnSessionError, while a shorter list means success.
                if (it is List<*>) {
                    if (it.size > 1) {
                        continuation.resumeWithException(EarnSessionError(it[0] as String, it[1] as String, it[2] as String?))
                    } else {
                        continuation.resume(Unit)
                    }
                } else {
                    // Any reply that is not a list, including null, becomes the connection error.
                    continuation.resumeWithException(EarnSessionApiPigeonUtils.createConnectionError(channelName))
                }
            }
        }
    }
    suspend fun onUploads(countsArg: EarnUploadCounts) {
        val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        suspendCancellableCoroutine<Unit> { continuation ->
            val channelName = "dev.flutter.pigeon.drive_earn.EarnSessionEvents.onUploads$separatedMessageChannelSuffix"
            val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
            // Reply handling matches onStatus.
            channel.send(listOf(countsArg)) {
                if (it is List<*>) {
                    if (it.size > 1) {
                        continuation.resumeWithException(EarnSessionError(it[0] as String, it[1] as String, it[2] as String?))
                    } else {
                        continuation.resume(Unit)
                    }
                } else {
                    continuation.resumeWithException(EarnSessionApiPigeonUtils.createConnectionError(channelName))
                }
            }
        }
    }
}
