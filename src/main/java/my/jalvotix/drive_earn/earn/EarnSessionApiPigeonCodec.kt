/*
 * Extends Flutter's StandardMessageCodec so EarnStartResult, EarnSessionStatus and
 * EarnUploadCounts can cross the platform channel. Each is written as a one-byte tag (129, 130 or
 * 131) followed by its toList() form, and read back by matching the tag and rebuilding with
 * fromList. Any other value or tag is handled by the standard codec.
 */
package my.jalvotix.drive_earn.earn

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

open class EarnSessionApiPigeonCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // A payload that does not decode to a list yields null rather than an exception.
            129.toByte() -> {
                return (readValue(buffer) as? List<Any?>)?.let {
                    EarnStartResult.fromList(it)
                }
            }
            130.toByte() -> {
                return (readValue(buffer) as? List<Any?>)?.let {
                    EarnSessionStatus.fromList(it)
                }
            }
            131.toByte() -> {
                return (readValue(buffer) as? List<Any?>)?.let {
                    EarnUploadCounts.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }
    /**
     * Tags here must match readValueOfType; the list goes back through writeValue, so its elements
     * may themselves be custom types.
     */
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
        when (value) {
            is EarnStartResult -> {
                stream.write(129)
                writeValue(stream, value.toList())
            }
            is EarnSessionStatus -> {
                stream.write(130)
                writeValue(stream, value.toList())
            }
            is EarnUploadCounts -> {
                stream.write(131)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
