package org.maplibre.maplibregl

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MethodChannel.Result] that hands its answer to [callback]: failures as a [PigeonError],
 * successes converted by [convert] to the call's return type.
 */
class PigeonMethodResult<T>(
  private val callback: (Result<T>) -> Unit,
  private val convert: (Any?) -> T,
) : MethodChannel.Result {
  /** Set by the first answer; any later answer is dropped. */
  private val answered = AtomicBoolean(false)

  override fun error(
    errorCode: String,
    errorMessage: String?,
    errorDetails: Any?,
  ) {
    // compareAndSet lets only the first answer through, even if answers arrive from several
    // threads.
    if (answered.compareAndSet(false, true)) {
      callback(Result.failure(PigeonError(errorCode, errorMessage, errorDetails)))
    }
  }

  /**
   * Reported through error, so it counts as the answer and blocks any later success.
   */
  override fun notImplemented() = error("notImplemented", "Not implemented on Android.", null)

  override fun success(result: Any?) {
    // The flag is set before convert runs, so a failing conversion still consumes the single
    // answer.
    if (answered.compareAndSet(false, true)) {
      val value: T
      try {
        value = convert(result)
      } catch (e: RuntimeException) {
        // A RuntimeException from convert, such as the cast in string() meeting a non-String,
        // becomes a failure with code "error".
        return callback(Result.failure(PigeonError("error", e.message, null)))
      }
      callback(Result.success(value))
    }
  }

  companion object {
    /** What answers a call that bears no value. */
    fun unit(callback: (Result<Unit>) -> Unit) =
      PigeonMethodResult(callback) {}

    fun string(callback: (Result<String>) -> Unit) =
      PigeonMethodResult(callback) { it as String }
  }
}
