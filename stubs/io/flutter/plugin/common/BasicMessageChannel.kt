// Stand-in for the Flutter engine, which these machines can't run: a channel of codec-encoded messages.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun send(message: T?) = send(message, null)

    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message),
            callback?.let { BinaryMessenger.BinaryReply { reply -> it.reply(codec.decodeMessage(reply)) } })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let {
            // A throwing handler propagates here; Flutter catches it, logs it and replies null.
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMessage(codec.decodeMessage(message)) { answer -> reply.reply(codec.encodeMessage(answer)) }
            }
        })
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
