// Stand-in for the Flutter engine, which these machines can't run: the messenger between the
// app's handlers and the Dart side, passing encoded messages in memory.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    /** What the Dart side does with a message the app sends it. */
    fun interface DartSide {
        fun onMessage(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply)
    }

    private val handlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** The Dart side; with none, the app's messages are answered with null, as with no Dart listener. */
    @Volatile
    var dartSide: DartSide? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val reply = BinaryMessenger.BinaryReply { callback?.reply(it) }
        dartSide?.onMessage(channel, message, reply) ?: reply.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message from the Dart side to the app's handler on [channel], run on the main thread as
     *  the engine does. Returns false when no handler listens there (the reply is then null). */
    fun sendFromDart(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply): Boolean {
        val handler = handlers[channel] ?: return false.also { reply.reply(null) }
        val run = Runnable { handler.onMessage(message?.also { it.rewind() }, reply) }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
        return true
    }
}
