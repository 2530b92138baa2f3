package my.jalvotix.shared.adas

/**
 * Satu garis marka jalur.
 */
data class LaneLine(val a: Double, val b: Double, val n: Int)
