package org.maplibre.maplibregl

/**
 * Failures passed to IGNORE are dropped as well as successes.
 */
object PigeonReplies {
  /** A reply callback that discards the result. */
  @JvmField
  val IGNORE: (Result<*>) -> Unit = {
    // Ignored: see [IGNORE].
  }
}
