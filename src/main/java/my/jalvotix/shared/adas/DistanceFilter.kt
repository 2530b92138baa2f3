package my.jalvotix.shared.adas

import kotlin.math.abs
import kotlin.math.max

/**
 * Filter Kalman (kecepatan-konstan) untuk jarak.
 * Keadaan: jarak d (m) + laju perubahan jarak v (m/s).
 * [update] menyerap satu pengukuran. Pengukuran dengan ketidakpastian besar
 * diserap lemah.
 */
class DistanceFilter {
    private var last: Long = 0
    private var p00 = 0.0
    private var p01 = 0.0
    private var p11 = 25.0
    var d = 0.0; private set
    var v = 0.0; private set
    var n = 0; private set

    /** Jarak prediksi [seconds] detik ke depan, minimal 1.5 m. */
    fun ahead(seconds: Double) = max(1.5, d + v * seconds)

    fun update(t: Long, z: Double, sigma: Double) {
        // Varians ukur: sigma relatif terhadap jarak terukur.
        val r = (sigma * z).let { it * it }
        // The first sample seeds the state, with velocity 0 and a wide velocity variance of 25.
        if (n == 0) { d = z; v = 0.0; p00 = r; p01 = 0.0; p11 = 25.0; last = t; n = 1; return }
        // dt is clamped to 0.02–1.5 s, so gaps or repeated timestamps cannot stall or blow up the
        // prediction.
        val dt = ((t - last) / 1000.0).coerceIn(0.02, 1.5); last = t
        val pred = d + v * dt
        // Prediksi kovarians dengan noise akselerasi (varians 36).
        val q = 36.0 * dt * dt
        val pp00 = p00 + (dt * p11 + 2 * p01) * dt + q * dt * dt / 4
        val pp01 = p01 + dt * p11 + q * dt / 2
        val pp11 = p11 + q
        // Outlier-reject: pengukuran beda jauh dari yang diprediksi → serap lemah.
        val jump = n >= 3 && abs(z - pred) > 0.5 * max(pred, 3.0)
        // Scaling r by 16 is a 4× sigma, which shrinks the gain.
        val s = pp00 + r * (if (jump) 16.0 else 1.0)
        val k1 = pp00 / s
        val k2 = pp01 / s
        val y = z - pred
        d = pred + k1 * y; v += k2 * y
        p00 = pp00 - k1 * pp00; p01 = pp01 - k1 * pp01; p11 = pp11 - k2 * pp01
        // Uses the same 1.5 m floor as ahead().
        d = max(1.5, d); n++
    }
}
