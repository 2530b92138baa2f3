/*
 * Serializes the engine's message types for a Flutter StandardMessageCodec channel by writing each
 * one as a one-byte type tag followed by its field list. On write, the codec checks the value's
 * runtime class, emits the tag, then passes value.toList() back to writeValue. On read, it matches
 * the tag, reads the next value as a list and rebuilds the object with fromList. Values without a
 * custom tag fall through to the base codec, so both directions must keep the same pairing of tags
 * to types.
 */
package my.jalvotix.drive_earn.engine

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Standard values such as lists, strings and numbers keep the base encoding; only the engine types
 * get extra tags.
 */
class EngineApiPigeonCodec : StandardMessageCodec() {
    /**
     * The base codec calls this after reading a tag byte, which arrives signed, so a tag written
     * as 129 is seen here as 129 - 256 = -127.
     */
    override fun readValueOfType(
        type: Byte,
        buffer: ByteBuffer,
    ): Any? {
        // If a tag matches but its payload is not a List, the as? cast yields null, so the method
        // returns null instead of throwing.
        return when (type) {
            (-127).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    // fromList receives the fields in the order toList emits them in writeValue;
                    // changing only one side breaks decoding.
                    RoutePrefs.fromList(it)
                }
            }
            (-126).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    GuidanceUpdate.fromList(it)
                }
            }
            (-125).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    Position.fromList(it)
                }
            }
            (-124).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    RunningDrive.fromList(it)
                }
            }
            (-123).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    PackStatus.fromList(it)
                }
            }
            (-122).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    VoiceState.fromList(it)
                }
            }
            (-121).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    LocalPlace.fromList(it)
                }
            }
            (-120).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    StepItem.fromList(it)
                }
            }
            (-119).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    AheadPlace.fromList(it)
                }
            }
            (-118).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    CallRow.fromList(it)
                }
            }
            (-117).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    IncidentItem.fromList(it)
                }
            }
            (-116).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    StopOffer.fromList(it)
                }
            }
            (-115).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    Conditions.fromList(it)
                }
            }
            (-114).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    TripItem.fromList(it)
                }
            }
            (-113).toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    BackupResult.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    /**
     * The when tests the value's runtime class in order; each engine type writes its tag, and
     * every other value, null included, takes the base encoding.
     */
    override fun writeValue(
        stream: ByteArrayOutputStream,
        value: Any?,
    ) {
        when (value) {
            is RoutePrefs -> {
                // OutputStream.write keeps only the low eight bits, so 129 is stored as the byte
                // that readValueOfType receives as -127.
                stream.write(129)
                // Recursing through writeValue lets the list use the base list encoding, while any
                // engine object nested inside it gets its own tag.
                writeValue(stream, value.toList())
            }
            is GuidanceUpdate -> {
                stream.write(130)
                writeValue(stream, value.toList())
            }
            is Position -> {
                stream.write(131)
                writeValue(stream, value.toList())
            }
            is RunningDrive -> {
                stream.write(132)
                writeValue(stream, value.toList())
            }
            is PackStatus -> {
                stream.write(133)
                writeValue(stream, value.toList())
            }
            is VoiceState -> {
                stream.write(134)
                writeValue(stream, value.toList())
            }
            is LocalPlace -> {
                stream.write(135)
                writeValue(stream, value.toList())
            }
            is StepItem -> {
                stream.write(136)
                writeValue(stream, value.toList())
            }
            is AheadPlace -> {
                stream.write(137)
                writeValue(stream, value.toList())
            }
            is CallRow -> {
                stream.write(138)
                writeValue(stream, value.toList())
            }
            is IncidentItem -> {
                stream.write(139)
                writeValue(stream, value.toList())
            }
            is StopOffer -> {
                stream.write(140)
                writeValue(stream, value.toList())
            }
            is Conditions -> {
                stream.write(141)
                writeValue(stream, value.toList())
            }
            is TripItem -> {
                stream.write(142)
                writeValue(stream, value.toList())
            }
            is BackupResult -> {
                // 143 pairs with -113 in readValueOfType and is the last custom tag; a new type
                // needs an unused tag added on both the read and the write side.
                stream.write(143)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
