package org.maplibre.maplibregl

/**
 * The failure a [PigeonMethodResult] reports, carrying [code], [message] and [details].
 */
class PigeonError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null,
) : RuntimeException()
