package my.jalvotix.shared.adas

/**
 * Persegi panjang di koordinat image ter-normalisasi ([0,1]²).
 */
data class Cover(val x0: Double, val y0: Double, val x1: Double, val y1: Double) {
    /**
     * Both ends are inclusive, so a point on the border counts as inside.
     */
    fun holds(x: Double, y: Double) = x in x0..x1 && y in y0..y1

    companion object {
        val ALL = Cover(0.0, 0.0, 1.0, 1.0)
    }
}
