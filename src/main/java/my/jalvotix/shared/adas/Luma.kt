package my.jalvotix.shared.adas

/** Grayscale frame, row-major, w*h. */
class Luma(val data: ByteArray, val w: Int, val h: Int) {
    /**
     * Masking turns the signed byte into brightness 0..255.
     */
    fun at(i: Int): Int = data[i].toInt() and 0xff
}
