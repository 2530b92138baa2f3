package org.maplibre.maplibregl

/** Checks on values before they reach the style. */
object StyleChecks {
  /** True when both coordinates are finite numbers. */
  @JvmStatic
  fun isFinite(latitude: Double, longitude: Double): Boolean = latitude.isFinite() && longitude.isFinite()
}
