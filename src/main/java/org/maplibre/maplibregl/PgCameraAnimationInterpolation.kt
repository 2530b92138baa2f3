package org.maplibre.maplibregl

/** The pace of an eased camera move. */
enum class PgCameraAnimationInterpolation(val raw: Int) {
  EASE(0),
  LINEAR(1);

  companion object {
    fun ofRaw(raw: Int): PgCameraAnimationInterpolation? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
