/*
 * Helpers for Pigeon messaging. wrapResult and wrapError build the reply list a host handler sends
 * back: one element on success, or three (code, message, details) on failure.
 * createConnectionError is the error a sender reports when a reply is not a list. deepEquals and
 * deepHash compare and hash decoded values by content rather than identity, and they agree on
 * floating point: -0.0 counts as 0.0, and NaN equals NaN.
 */
package org.maplibre.maplibregl

import android.util.Log

internal object MessagesPigeonUtils {

      fun wrapResult(result: Any?): List<Any?> {
        return listOf(result)
      }

      /**
       * The three-element list is what MapLibreMapFlutterApi.send reads as an error, since it
       * treats any reply longer than one as a failure. A PigeonError keeps its own fields; any
       * other throwable yields its class's simple name, its toString and a details string holding
       * its cause and stack trace.
       */
      fun wrapError(exception: Throwable): List<Any?> {
        return if (exception is PigeonError) {
          listOf(
            exception.code,
            exception.message,
            exception.details
          )
        } else {
          listOf(
            exception.javaClass.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
          )
        }
      }
    /**
     * MapLibreMapFlutterApi.send fails its callback with this when a reply is not a List.
     */
    fun createConnectionError(channelName: String): PigeonError {
      return PigeonError("channel-error",  "Unable to establish connection on channel: '$channelName'.", "")}

    /**
     * Checks run in order: identity, then null, then typed arrays by content, then object arrays
     * and lists element by element, then maps, then boxed floats. Values of different kinds, such
     * as a List against an Array, fall through to plain ==.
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
        for (idx in a.indices) {
          if (!doubleEquals(a[idx], b[idx])) {
            return false
          }
        }
        return true
      }
      if (a is FloatArray && b is FloatArray) {
        if (a.size != b.size) {
          return false
        }
        for (idx in a.indices) {
          if (!floatEquals(a[idx], b[idx])) {
            return false
          }
        }
        return true
      }
      if (a is Array<*> && b is Array<*>) {
        if (a.size != b.size) {
          return false
        }
        for (idx in a.indices) {
          if (!deepEquals(a[idx], b[idx])) {
            return false
          }
        }
        return true
      }
      if (a is List<*> && b is List<*>) {
        if (a.size != b.size) {
          return false
        }
        val iterA = a.iterator()
        val iterB = b.iterator()
        while (iterA.hasNext() && iterB.hasNext()) {
          if (!deepEquals(iterA.next(), iterB.next())) {
            return false
          }
        }
        return true
      }
      // Each key of a is looked up in b with deepEquals, so keys match by content. This costs
      // about n² comparisons for n entries.
      if (a is Map<*, *> && b is Map<*, *>) {
        if (a.size != b.size) {
          return false
        }
        for (entry in a) {
          val key = entry.key
          var found = false
          for (iter in b) {
            if (deepEquals(key, iter.key)) {
              found = true
              if (!deepEquals(entry.value, iter.value)) {
                return false
              }
              break
            }
          }
          if (!found) {
            return false
          }
        }
        return true
      }
      if (a is Double && b is Double) {
        return doubleEquals(a, b)
      }
      if (a is Float && b is Float) {
        return floatEquals(a, b)
      }
      return a == b
    }

    fun doubleEquals(a: Double, b: Double): Boolean {
      // Under IEEE comparison -0.0 == 0.0, so both become +0.0. Because NaN != NaN, the second
      // check is what lets two NaNs count as equal; for example, doubleEquals(-0.0, 0.0) is true.
      val normalA = if (a == 0.0) 0.0 else a
      val normalB = if (b == 0.0) 0.0 else b
      return normalA == normalB || (a.isNaN() && b.isNaN())
    }

    /**
     * Matches deepEquals, so values it calls equal hash alike. Null is 0, and sequences start from
     * 1 and fold as 31 * result + item; for example, the list [x, y] gives 31 * (31 + h(x)) +
     * h(y).
     */
    fun deepHash(value: Any?): Int {
      if (value == null) {
        return 0
      }
      var result = 1

      when (value) {
        is ByteArray -> return value.contentHashCode()
        is IntArray -> return value.contentHashCode()
        is LongArray -> return value.contentHashCode()
        is DoubleArray -> {
          for (item in value) {
            result = 31 * result + doubleHash(item)
          }
          return result
        }
        is FloatArray -> {
          for (item in value) {
            result = 31 * result + floatHash(item)
          }
          return result
        }
        is Array<*> -> {
          for (item in value) {
            result = 31 * result + deepHash(item)
          }
          return result
        }
        is List<*> -> {
          for (item in value) {
            result = 31 * result + deepHash(item)
          }
          return result
        }
        is Map<*, *> -> {
          // Order-independent sum over the entries.
          var mapHash = 0
          for (entry in value) {
            mapHash += (deepHash(entry.key) * 31) xor deepHash(entry.value)
          }
          return mapHash
        }
        is Double -> return doubleHash(value)
        is Float -> return floatHash(value)
        else -> return value.hashCode()
      }
    }

    fun doubleHash(d: Double): Int {
      // Normalizing -0.0 gives it the bits of 0.0, and toBits maps every NaN to one pattern, so
      // values equal under doubleEquals share a hash. The high 32 bits are xored into the low ones
      // before truncation.
      val doubleVal = if (d == 0.0) 0.0 else d
      val doubleBits = doubleVal.toBits()
      return (doubleBits xor (doubleBits ushr 32)).toInt()
    }

    fun floatEquals(a: Float, b: Float): Boolean {
      val normalA = if (a == 0.0f) 0.0f else a
      val normalB = if (b == 0.0f) 0.0f else b
      return normalA == normalB || (a.isNaN() && b.isNaN())
    }

    fun floatHash(f: Float): Int {
      // Same normalization as doubleHash, so -0.0 and 0.0 hash alike.
      val floatValue = if (f == 0.0f) 0.0f else f
      return floatValue.toBits()
    }
  }
