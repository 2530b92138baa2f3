/*
 * Extends the standard message codec with the channel's own types, giving each one a tag byte from
 * 129 to 135. To write a value, it sends the type's tag followed by its `toList()` list. To read,
 * it maps the tag back to that type's `fromList`. Any other value goes to the base codec.
 */
package my.jalvotix.drive_earn.dashcam

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import io.flutter.plugin.common.StandardMessageCodec

open class DashcamApiPigeonCodec : StandardMessageCodec() {
  /**
   * The tag numbers here must stay paired with those in `writeValue`. Changing one side alone
   * sends data to the wrong `fromList`.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // `as?` gives null for a payload that is not a list, so such a value decodes to null
        // rather than throwing. A list with the wrong shape still throws inside `fromList`.
        return (readValue(buffer) as? List<Any?>)?.let {
          DashcamStatus.fromList(it)
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          Footage.fromList(it)
        }
      }
      131.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          AdasWarning.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PlateSuggestion.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          IncidentInfo.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PackResult.fromList(it)
        }
      }
      135.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          AdasView.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Each branch writes one tag byte and then the list. The list goes through this same method, so
   * nested custom types are tagged as well.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is DashcamStatus -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is Footage -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is AdasWarning -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is PlateSuggestion -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is IncidentInfo -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is PackResult -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is AdasView -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
