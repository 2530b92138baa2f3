package my.jalvotix.shared.adas

/**
 * Satu deteksi, geometri image ter-normalisasi, dengan skor warna opsional.
 */
data class Detection(
    val label: String,
    val score: Double,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val navy: Double? = null,
    val hivis: Double? = null,
    val white: Double? = null,
)
