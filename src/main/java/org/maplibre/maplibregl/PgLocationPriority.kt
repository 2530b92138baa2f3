/*
 * Maps four location priority levels to codes 0–3, and ofRaw returns null for unknown codes.
 */
package org.maplibre.maplibregl

enum class PgLocationPriority(val raw: Int) {
  HIGH_ACCURACY(0),
  BALANCED(1),
  LOW_POWER(2),
  NO_POWER(3);

  companion object {
    fun ofRaw(raw: Int): PgLocationPriority? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
