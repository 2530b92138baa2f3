/*
 * Maps two location sources to codes 0 and 1, and ofRaw returns null otherwise.
 */
package org.maplibre.maplibregl

enum class PgLocationSource(val raw: Int) {
  PLATFORM(0),
  MANUAL(1);

  companion object {
    fun ofRaw(raw: Int): PgLocationSource? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
