package my.jalvotix.shared.adas

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.math.tan
import my.jalvotix.shared.camview.CamCalibration
import my.jalvotix.shared.camview.CamView

/**
 * Jarak dari posisi tanah objek (tepi-bawah bbox) lewat proyeksi pinhole
 * dengan fovDeg, tinggi kamera, dan pitch.
 */
object Ground {
    /**
     * jarak = h / tan(atan((bottom*H - H/2)/f) + pitch). null kalau sudut ke
     * bawah < 0.004 rad atau jarak di luar (1.5, 150) m.
     */
    fun distance(bottom: Double, aspectHW: Double, c: CamCalibration): Double? {
        // Pixels are in frame-width units, so the vertical center sits at aspectHW/2.
        val dyPx = bottom * aspectHW - aspectHW / 2.0
        val fPx = CamView.focal(c.fovDeg)
        val down = atan(dyPx / fPx) + c.pitchDeg * PI / 180.0
        // Below 0.004 rad the point is near or above the horizon, and tan() would give huge
        // distances.
        if (down < 0.004) return null
        val d = c.heightM / tan(down)
        return if (d > 1.5 && d < 150.0) d else null
    }

    /**
     * Ukur satu objek: jarak dari lebar bbox + tanah (kalau ada kalibrasi),
     * digabung terbobot-informasi di ruang log. null kalau tak ada jarak sama
     * sekali. [groundDoubt] mengalikan σ tanah.
     */
    fun measure(
        kind: String, x: Double, y: Double, w: Double, h: Double,
        fovDeg: Int, c: CamCalibration?, aspectHW: Double?, groundDoubt: Double = 1.0,
    ): Measured? {
        val relDist = Adas.distanceOf(kind, w, fovDeg)
        // A 14% floor plus width error: w = 0.05 gives 0.06, so σ ≈ 0.152.
        val relSigma = (0.003 / max(w, 0.005)).let { sqrt(0.14 * 0.14 + it * it) }

        var gndDist: Double? = null
        val bottom = y + h
        // A bottom at or past 0.985 means the box is cut off by the frame edge.
        if (c != null && aspectHW != null && !(bottom >= 0.985)) {
            if (Adas.WIDTH_M.containsKey(kind)) gndDist = distance(bottom, aspectHW, c)
        }

        if (gndDist == null) return relDist?.let { Measured(it, relSigma) }
        // Ground σ grows with range: 20 m gives 0.16.
        val gs = (0.04 + gndDist * 0.006) * groundDoubt

        if (relDist == null) return Measured(gndDist, gs)
        val r = gndDist / relDist
        // Kedua jarak terlalu berselisih: pakai jarak lebar dengan σ diperbesar.
        if (r < 0.55 || r > 1.8) return Measured(relDist, relSigma * 1.3)

        // Informasi-terbobot: tanah lebih dipercaya saat dekat.
        val wg = 1.0 / (gs * gs); val wr = 1.0 / (relSigma * relSigma)
        // Averaging in log space weights relative errors, which matches σ being relative.
        val ld = (ln(gndDist) * wg + ln(relDist) * wr) / (wg + wr)
        return Measured(exp(ld), sqrt(1.0 / (wg + wr)), ln(r))
    }
}
