/*
 * Builds reply envelopes and compares values by content for the channel types. `wrapResult` and
 * `wrapError` produce the one-element success list and the three-element error list. `deepEquals`
 * and `deepHash` back the data classes' `equals` and `hashCode`, and they treat the same cases
 * alike so that equal values hash equally.
 */
package my.jalvotix.drive_earn.dashcam

import android.util.Log

internal object DashcamApiPigeonUtils {
  fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
  }

  /**
   * A `DashcamError` keeps its own code, message and details. Any other throwable becomes its
   * simple class name, its `toString()`, and a string holding its cause and stack trace.
   */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is DashcamError) {
      listOf(exception.code, exception.message, exception.details)
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
    }
  }
  fun createConnectionError(channelName: String): DashcamError {
    // The code is always "channel-error" and the details are an empty string.
    return DashcamError("channel-error",  "Unable to establish connection on channel: '$channelName'.", "")
  }
  /**
   * Checks run in this order: identity, null, primitive arrays by content, float arrays with the
   * signed-zero and NaN rules, then object arrays, lists and maps recursively, then plain `==`.
   */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a === b) {
      return true
    }
    if (a == null || b == null) {
      return false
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
      if (a.size != b.size) {
        return false
      }
      return a.indices.all{ doubleEquals(a[it], b[it]) }
    }
    if (a is FloatArray && b is FloatArray) {
      if (a.size != b.size) {
        return false
      }
      return a.indices.all{ floatEquals(a[it], b[it]) }
    }
    if (a is Array<*> && b is Array<*>) {
      if (a.size != b.size) {
        return false
      }
      return a.indices.all{ deepEquals(a[it], b[it]) }
    }
    if (a is List<*> && b is List<*>) {
      if (a.size != b.size) {
        return false
      }
      // `zip` is safe because the sizes were already checked, so no element is dropped.
      return a.zip(b).all{ deepEquals(it.first, it.second) }
    }
    // Each entry of `a` needs a key in `b` that deep-equals it, with a deep-equal value. Equal
    // sizes plus this check give a match in both directions when keys are unique.
    if (a is Map<*, *> && b is Map<*, *>) {
      if (a.size != b.size) {
        return false
      }
      // The first entry of b whose key deep-equals the key decides the match.
      return a.all{ entry ->
        val match = b.entries.firstOrNull { deepEquals(entry.key, it.key) }
        match != null && deepEquals(entry.value, match.value) }
    }
    if (a is Double && b is Double) {
      return doubleEquals(a, b)
    }
    if (a is Float && b is Float) {
      return floatEquals(a, b)
    }
    // A list and an array with the same elements fall through to this line and are unequal.
    return a == b
  }
  /**
   * Each branch mirrors a `deepEquals` case, so two values that are deep-equal get the same hash.
   * Null hashes to 0.
   */
  fun deepHash(value: Any?): Int {
    if (value == null) {
      return 0
    }
    if (value is ByteArray) {
      return value.contentHashCode()
    }
    if (value is IntArray) {
      return value.contentHashCode()
    }
    if (value is LongArray) {
      return value.contentHashCode()
    }
    if (value is DoubleArray) {
      var result = 1
      for (element in value) {
        result = 31 * result + doubleHash(element)
      }
      return result
    }
    if (value is FloatArray) {
      var result = 1
      for (element in value) {
        result = 31 * result + floatHash(element)
      }
      return result
    }
    if (value is Array<*>) {
      var result = 1
      for (element in value) {
        result = 31 * result + deepHash(element)
      }
      return result
    }
    if (value is List<*>) {
      var result = 1
      for (element in value) {
        result = 31 * result + deepHash(element)
      }
      return result
    }
    if (value is Map<*, *>) {
      // Entry hashes are added together, so iteration order does not change the result. This
      // matches the order-free map comparison.
      var result = 0
      for (entry in value) {
        result += (deepHash(entry.key) * 31) xor deepHash(entry.value)
      }
      return result
    }
    if (value is Double) {
      return doubleHash(value)
    }
    if (value is Float) {
      return floatHash(value)
    }
    return value.hashCode()
  }
  fun doubleEquals(a: Double, b: Double): Boolean {
    // Under `==`, -0.0 already equals 0.0, but NaN never equals itself, so the NaN clause is what
    // makes `doubleEquals(NaN, NaN)` true.
    return (if (a == 0.0) 0.0 else a) == (if (b == 0.0) 0.0 else b) || (a.isNaN() && b.isNaN())
  }
  fun doubleHash(d: Double): Int {
    // Without this, -0.0 and 0.0 would hash differently despite being equal, because their bit
    // patterns differ. `toBits` also gives every NaN one bit pattern.
    val bits = if (d == 0.0) 0.0.toBits() else d.toBits()
    // The high and low 32 bits are XOR-ed into one Int. For example, 1.0 has bits
    // 0x3FF0000000000000, which gives 0x3FF00000.
    return (bits xor (bits ushr 32)).toInt()
  }
  fun floatEquals(a: Float, b: Float): Boolean {
    return (if (a == 0.0f) 0.0f else a) == (if (b == 0.0f) 0.0f else b) || (a.isNaN() && b.isNaN())
  }
  fun floatHash(f: Float): Int {
    // -0.0f is normalised to 0.0f in the same way, and the 32 raw bits serve directly as the hash.
    val bits = if (f == 0.0f) 0.0f.toBits() else f.toBits()
    return bits
  }
}
