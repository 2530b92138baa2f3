package org.maplibre.maplibregl

/** How the camera follows the user location. */
enum class PgMyLocationTrackingMode(val raw: Int) {
  NONE(0),
  TRACKING(1),
  TRACKING_COMPASS(2),
  TRACKING_GPS(3);

  companion object {
    fun ofRaw(raw: Int): PgMyLocationTrackingMode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
