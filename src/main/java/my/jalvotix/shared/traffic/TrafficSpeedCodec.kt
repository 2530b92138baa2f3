package my.jalvotix.shared.traffic

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

object TrafficSpeedCodec {

    const val UNKNOWN_RAW_SPEED: Long = 127L

    // Four 7-bit copies of the speed in 2 km/h steps, an all-ones block in bits 28-43,
    // then three 6-bit copies of the congestion level.
    fun encode(kph: Double, congestion: Int): Long {
        val half = kph / 2.0
        // 25 km/h gives 12.5, stored as 13. Clamping to 1-126 keeps 127 for unknown.
        val raw = (if (half - floor(half) == 0.5) ceil(half).toLong() else half.roundToLong()).coerceIn(1L, 126L)
        // Clamped to 1-63 so each copy fits in six bits.
        val level = congestion.coerceIn(1, 63).toLong()
        return (raw shl 21) or ((raw shl 7) or raw or (raw shl 14)) or 0xFFFF0000000L or
            (level shl 44) or (level shl 50) or (level shl 56)
    }

    /**
     * Only the four speed copies are set, with the all-ones block and congestion bits left zero.
     */
    fun unknown(): Long = (UNKNOWN_RAW_SPEED shl 21) or (UNKNOWN_RAW_SPEED shl 14) or (UNKNOWN_RAW_SPEED shl 7) or UNKNOWN_RAW_SPEED
}
