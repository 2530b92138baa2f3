/*
 * Provides the helpers the engine channel code uses to shape replies and compare values. A
 * successful result is wrapped as a one-element list and a failure as a three-element list of
 * code, message and details. deepEquals and deepHash give structural equality for lists, maps and
 * primitive arrays, where NaN matches NaN and 0.0 matches -0.0. deepHash follows deepEquals type
 * by type, so values that compare equal also hash alike.
 */
package my.jalvotix.drive_earn.engine

import android.util.Log

internal object EngineApiPigeonUtils {
    fun wrapResult(result: Any?): List<Any?> = listOf(result)

    /**
     * A FlutterError keeps its own code, message and details; any other throwable is reported with
     * its simple class name as the code, toString as the message, and the cause plus stack trace
     * as the details.
     */
    fun wrapError(exception: Throwable): List<Any?> =
        if (exception is FlutterError) {
            listOf(
                exception.code,
                exception.message,
                exception.details,
            )
        } else {
            listOf(
                exception::class.java.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
            )
        }

    fun createConnectionError(channelName: String): FlutterError = FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")

    fun deepEquals(
        a: Any?,
        b: Any?,
    ): Boolean {
        // Identity covers both-null and same-instance cases before any type checks run.
        if (a === b) {
            return true
        }
        if (a is ByteArray && b is ByteArray) {
            return a.contentEquals(b)
        }
        if (a is IntArray && b is IntArray) {
            return a.contentEquals(b)
        }
        if (a is LongArray && b is LongArray) {
            return a.contentEquals(b)
        }
        if (a is DoubleArray && b is DoubleArray) {
            // Compares element by element with doubleEquals, so NaN entries match and 0.0 equals
            // -0.0.
            return a.size == b.size && a.indices.all { doubleEquals(a[it], b[it]) }
        }
        if (a is FloatArray && b is FloatArray) {
            return a.size == b.size && a.indices.all { floatEquals(a[it], b[it]) }
        }
        if (a is Array<*> && b is Array<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is List<*> && b is List<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is Map<*, *> && b is Map<*, *>) {
            // Maps are compared without hashing: each key of a is searched linearly in b with
            // deepEquals, so array keys match by content, and a missing key leaves found false.
            // With equal sizes this costs size squared comparisons.
            return a.size == b.size &&
                a.all { (k, v) ->
                    var found = false
                    for ((bk, bv) in b) {
                        if (deepEquals(k, bk)) {
                            found = deepEquals(v, bv)
                            break
                        }
                    }
                    found
                }
        }
        if (a is Double && b is Double) {
            return doubleEquals(a, b)
        }
        if (a is Float && b is Float) {
            return floatEquals(a, b)
        }
        // Everything else, including mixed pairs such as a List against an Array, falls back to
        // equals.
        return a == b
    }

    fun doubleEquals(
        a: Double,
        b: Double,
    ): Boolean = a == b || (a.isNaN() && b.isNaN())

    fun floatEquals(
        a: Float,
        b: Float,
    ): Boolean = a == b || (a.isNaN() && b.isNaN())

    /**
     * Each branch mirrors a deepEquals case. Arrays and lists hash in order with the 31
     * multiplier, while map entry hashes are summed so that iteration order does not matter,
     * matching the order-free map comparison.
     */
    fun deepHash(value: Any?): Int =
        when (value) {
            is ByteArray -> value.contentHashCode()
            is IntArray -> value.contentHashCode()
            is LongArray -> value.contentHashCode()
            is DoubleArray -> value.fold(1) { acc, d -> 31 * acc + doubleHash(d) }
            is FloatArray -> value.fold(1) { acc, f -> 31 * acc + floatHash(f) }
            is Array<*> -> value.fold(1) { acc, elem -> 31 * acc + deepHash(elem) }
            is List<*> -> value.fold(1) { acc, elem -> 31 * acc + deepHash(elem) }
            is Map<*, *> ->
                value.entries.fold(0) { acc, (k, v) ->
                    acc + ((31 * deepHash(k)) xor deepHash(v))
                }
            is Double -> doubleHash(value)
            is Float -> floatHash(value)
            else -> value.hashCode()
        }

    // -0.0 is folded into 0.0 so that values equal under doubleEquals hash alike
    fun doubleHash(d: Double): Int {
        val bits = (if (d == 0.0) 0.0 else d).toBits()
        // XORing the high and low 32 bits lets both halves affect the Int; 0.0 and -0.0 both give
        // 0.
        return (bits xor (bits ushr 32)).toInt()
    }

    /**
     * Float bits already fit in an Int, so no folding is needed; -0.0f is mapped to the bits of
     * 0.0f.
     */
    fun floatHash(f: Float): Int = (if (f == 0.0f) 0.0f else f).toBits()
}
