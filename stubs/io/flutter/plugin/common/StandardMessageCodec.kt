// Stand-in for the Flutter engine, which these machines can't run: the standard binary codec
// (null, booleans, ints, longs, doubles, strings, typed arrays, lists and maps), which the app's
// Pigeon codecs extend with their own type tags.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        val bytes = stream.toByteArray()
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).also { it.rewind() }
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.nativeOrder())
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> { stream.write(INT); writeInt(stream, (value as Number).toInt()) }
            is Long -> { stream.write(LONG); writeLong(stream, value) }
            is Float, is Double -> {
                stream.write(DOUBLE); writeAlignment(stream, 8)
                writeLong(stream, java.lang.Double.doubleToLongBits((value as Number).toDouble()))
            }
            is CharSequence -> { stream.write(STRING); writeBytes(stream, value.toString().toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(UINT8_ARRAY); writeBytes(stream, value) }
            is IntArray -> {
                stream.write(INT32_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 4)
                value.forEach { writeInt(stream, it) }
            }
            is LongArray -> {
                stream.write(INT64_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeLong(stream, it) }
            }
            is DoubleArray -> {
                stream.write(FLOAT64_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeLong(stream, java.lang.Double.doubleToLongBits(it)) }
            }
            is FloatArray -> {
                stream.write(FLOAT32_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 4)
                value.forEach { writeInt(stream, java.lang.Float.floatToIntBits(it)) }
            }
            is Collection<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Array<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> {
                stream.write(MAP); writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> { readAlignment(buffer, 8); buffer.getDouble() }
        // A BIGINT value is read back as its string here, where Flutter's codec parses that string
        // as a hexadecimal BigInteger; writing a BigInteger throws here, while Flutter encodes it
        // under this tag.
        STRING, BIGINT -> String(readBytes(buffer), Charsets.UTF_8)
        UINT8_ARRAY -> readBytes(buffer)
        INT32_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); IntArray(n) { buffer.getInt() } }
        INT64_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); LongArray(n) { buffer.getLong() } }
        FLOAT64_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); DoubleArray(n) { buffer.getDouble() } }
        FLOAT32_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); FloatArray(n) { buffer.getFloat() } }
        LIST -> { val n = readSize(buffer); ArrayList<Any?>(n).apply { repeat(n) { add(readValue(buffer)) } } }
        MAP -> { val n = readSize(buffer); HashMap<Any?, Any?>().apply { repeat(n) { put(readValue(buffer), readValue(buffer)) } } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val BIGINT = 5
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val UINT8_ARRAY = 8
        private const val INT32_ARRAY = 9
        private const val INT64_ARRAY = 10
        private const val FLOAT64_ARRAY = 11
        private const val LIST = 12
        private const val MAP = 13
        private const val FLOAT32_ARRAY = 14
        private val LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

        private fun writeInt(stream: ByteArrayOutputStream, value: Int) {
            val b = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array()
            stream.write(b)
        }

        private fun writeLong(stream: ByteArrayOutputStream, value: Long) {
            val b = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array()
            stream.write(b)
        }

        private fun writeChar(stream: ByteArrayOutputStream, value: Int) {
            if (LITTLE_ENDIAN) { stream.write(value); stream.write(value ushr 8) }
            else { stream.write(value ushr 8); stream.write(value) }
        }

        /** Sizes below 254 take one byte; larger ones a marker byte and 2 or 4 bytes. */
        private fun writeSize(stream: ByteArrayOutputStream, value: Int) {
            when {
                value < 254 -> stream.write(value)
                value <= 0xffff -> { stream.write(254); writeChar(stream, value) }
                else -> { stream.write(255); writeInt(stream, value) }
            }
        }

        private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
            writeSize(stream, bytes.size); stream.write(bytes)
        }

        private fun writeAlignment(stream: ByteArrayOutputStream, alignment: Int) {
            val mod = stream.size() % alignment
            if (mod != 0) repeat(alignment - mod) { stream.write(0) }
        }

        private fun readSize(buffer: ByteBuffer): Int {
            val value = buffer.get().toInt() and 0xff
            return when {
                value < 254 -> value
                value == 254 -> buffer.getChar().code
                else -> buffer.getInt()
            }
        }

        private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

        private fun readAlignment(buffer: ByteBuffer, alignment: Int) {
            val mod = buffer.position() % alignment
            if (mod != 0) buffer.position(buffer.position() + alignment - mod)
        }
    }
}
