package my.jalvotix.shared.adas

import kotlin.math.PI
import kotlin.math.tan
import my.jalvotix.shared.camview.CamCalibration
import my.jalvotix.shared.camview.CamView

/** Band kerja per mode. */
object Crops {
    /**
     * far = band sempit di depan, setengah lebar frame. x mengikuti yaw kamera
     * lewat focal, y sedikit di bawah horizon (keduanya dijepit agar band tetap
     * di dalam frame).
     */
    fun far(c: CamCalibration, aspectHW: Double): Cover {
        val horizonY = CamView.horizon(c, aspectHW)
        // Frame width is 1 and height is aspectHW, so the band is square: 0.25/aspectHW ≈ 0.444 at
        // aspectHW 0.5625.
        val halfH = 0.5 / aspectHW / 2.0                      // setengah tinggi band, normalized-y
        val focalY = (horizonY + 0.03).coerceIn(halfH, 1 - halfH) // sedikit di bawah horizon
        // Clamping to [0.25, 0.75] keeps the band's 0.25 half-width inside [0, 1].
        val xF = (0.5 + CamView.focal(c.fovDeg) * tan(c.yawDeg * PI / 180)).coerceIn(0.25, 0.75)
        return Cover(xF - 0.25, focalY - halfH, xF + 0.25, focalY + halfH)
    }

    /** road = dari sedikit di atas horizon sampai dasar frame, lebar penuh. */
    fun road(c: CamCalibration, aspectHW: Double): Cover {
        // Keeps the top of the band between 0.08 and 0.45 whatever the horizon.
        val y0 = (CamView.horizon(c, aspectHW) - 0.20).coerceIn(0.08, 0.45)
        return Cover(0.0, y0, 1.0, 1.0)
    }
}
