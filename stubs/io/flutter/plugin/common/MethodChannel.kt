// Stand-in for the Flutter engine, which these machines can't run: method calls over the standard
// codec (call: method name then arguments; reply envelope: 0 then the value, or 1 then code,
// message and details).
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Non-map arguments give null here; Flutter's MethodCall also reads JSONObject keys and throws
     * ClassCastException for other non-null arguments.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, StandardMethodCodec.encodeMethodCall(MethodCall(method, arguments)),
            callback?.let { cb -> BinaryMessenger.BinaryReply { StandardMethodCodec.decodeEnvelope(it, cb) } })
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = StandardMethodCodec.decodeMethodCall(message)
                try {
                    it.onMethodCall(call, object : Result {
                        override fun success(result: Any?) = reply.reply(StandardMethodCodec.encodeSuccessEnvelope(result))
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            reply.reply(StandardMethodCodec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                        override fun notImplemented() = reply.reply(null)
                    })
                } catch (e: RuntimeException) {
                    // Flutter answers a throwing handler with an error envelope that also carries
                    // the stack trace; here details are null and no trace goes.
                    reply.reply(StandardMethodCodec.encodeErrorEnvelope("error", e.message, null))
                }
            }
        })
    }
}

object StandardMethodCodec {
    private class Codec : StandardMessageCodec() {
        /** The envelope byte, if any, then the values, in one stream so that alignment holds. */
        fun valuesBytes(values: Array<out Any?>, envelope: Int? = null): ByteArray =
            ByteArrayOutputStream().also { out -> envelope?.let(out::write); values.forEach { writeValue(out, it) } }.toByteArray()

        fun read(buffer: ByteBuffer): Any? = readValue(buffer)
    }

    private val codec = Codec()

    private fun raw(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).order(java.nio.ByteOrder.nativeOrder()).put(bytes).also { it.rewind() }

    fun encodeMethodCall(call: MethodCall): ByteBuffer = raw(codec.valuesBytes(arrayOf(call.method, call.arguments)))

    fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        val buffer = message!!.order(java.nio.ByteOrder.nativeOrder())
        val method = codec.read(buffer) as String
        return MethodCall(method, codec.read(buffer))
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = raw(codec.valuesBytes(arrayOf(result), 0))

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        raw(codec.valuesBytes(arrayOf(code, message, details), 1))

    /** Hands a reply envelope to [result]: null is "not implemented". */
    fun decodeEnvelope(envelope: ByteBuffer?, result: MethodChannel.Result) {
        if (envelope == null) return result.notImplemented()
        val buffer = envelope.order(java.nio.ByteOrder.nativeOrder())
        // Flutter rejects an envelope with bytes left over after the value; here they are ignored.
        if (buffer.get().toInt() == 0) result.success(codec.read(buffer))
        else result.error(codec.read(buffer) as String, codec.read(buffer) as String?, codec.read(buffer))
    }
}
