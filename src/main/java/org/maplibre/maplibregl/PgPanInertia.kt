package org.maplibre.maplibregl

/** How long a pan goes on after a fling. */
enum class PgPanInertia(val raw: Int) {
  NORMAL(0),
  FAST(1),
  NONE(2);

  companion object {
    fun ofRaw(raw: Int): PgPanInertia? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
