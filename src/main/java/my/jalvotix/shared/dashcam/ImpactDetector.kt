package my.jalvotix.shared.dashcam

import kotlin.math.round
import kotlin.math.sqrt

/**
 * G-sensor impact detection. A spike well above the running average of the
 * accelerometer counts as an impact; a cooldown stops one shock over-marking.
 *
 * Pure — feed it accelerometer samples (m/s²) plus their timestamp.
 */
class ImpactDetector(
    var thresholdG: Double = Dashcam.DEFAULTS.impactG,
    private val cooldownMs: Long = 15_000L,
    private val settleMs: Long = 1_500L,
) {
    private var gx = 0.0; private var gy = 0.0; private var gz = 0.0
    private var started: Long? = null
    /**
     * Halved so at - lastAt cannot overflow and the first impact always clears the cooldown.
     */
    private var lastAt = Long.MIN_VALUE / 2

    /** @return the spike in g when a new impact is detected, else null. */
    fun feed(x: Double, y: Double, z: Double, at: Long): Double? {
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return null
        if (started == null) { gx = x; gy = y; gz = z; started = at; return null } // baseline
        val dx = x - gx; val dy = y - gy; val dz = z - gz
        // The average moves 8% toward each sample; the spike is measured against the average
        // before this step.
        gx += dx * 0.08; gy += dy * 0.08; gz += dz * 0.08
        if (at - (started ?: at) < settleMs) return null // let the baseline settle first
        // For example, a 29.4 m/s² jump is about 3.0 g.
        val magG = sqrt(dx * dx + dy * dy + dz * dz) / G
        return if (magG >= thresholdG && at - lastAt >= cooldownMs) {
            lastAt = at
            round(magG * 10.0) / 10.0 // one decimal
        } else null
    }

    private companion object { const val G = 9.80665 }
}
