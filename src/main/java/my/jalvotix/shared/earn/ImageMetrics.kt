package my.jalvotix.shared.earn

/**
 * Small analyses of an already-captured grayscale buffer.
 *
 * Each one takes the bytes the caller grabbed, touches them once, and keeps
 * nothing. Plain arithmetic over ByteArray, with no platform types, so each is
 * a pure function of its input and cheap to test to the exact value.
 */
object ImageMetrics {
    /**
     * The 64-bit average hash: the image is reduced to an 8x8 grid of block
     * means, and each bit records whether its cell is above the grid's overall
     * mean.
     *
     * Since the grid is a coarse layout, near-duplicate captures share most
     * bits, while an 8x8 grid throws away the detail of the scene.
     */
    fun averageHash(gray: ByteArray, w: Int, h: Int): Long {
        // A uniform image also hashes to 0, since no cell is strictly above the mean.
        if (w < 8 || h < 8 || gray.size < w * h) return 0L
        val cell = DoubleArray(64)
        for (row in 0 until 8) {
            // Integer bounds spread leftover rows: h = 10 gives bounds 0,1,2,3,5,6,7,8,10, so each
            // cell is one or two rows tall.
            val y0 = row * h / 8
            val y1 = (row + 1) * h / 8
            for (col in 0 until 8) {
                val x0 = col * w / 8
                val x1 = (col + 1) * w / 8
                var sum = 0L
                var n = 0
                for (y in y0 until y1) {
                    for (x in x0 until x1) {
                        // The mask reads bytes as 0 to 255; without it 200 would read as -56.
                        sum += gray[y * w + x].toInt() and 0xFF
                        n++
                    }
                }
                cell[row * 8 + col] = if (n == 0) 0.0 else sum.toDouble() / n
            }
        }
        val mean = cell.sum() / 64.0
        var bits = 0L
        for (i in 0 until 64) {
            // Bit index is row * 8 + col, so bit 0 is the top-left cell.
            if (cell[i] > mean) bits = bits or (1L shl i)
        }
        return bits
    }

    /** Hamming distance between two hashes: how many cells changed. Near zero
     *  means roughly the same scene. */
    fun hamming(a: Long, b: Long): Int = (a xor b).countOneBits()

    /**
     * Variance of the Laplacian, the classic focus measure.
     *
     * The Laplacian responds to edges, so its variance is high for a sharp
     * image with hard edges and low for a blurred or featureless one.
     */
    fun laplacianVariance(gray: ByteArray, w: Int, h: Int): Double {
        // At least 3x3 is needed for one interior pixel; border pixels have no full neighbourhood
        // and are skipped.
        if (w < 3 || h < 3 || gray.size < w * h) return 0.0
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                // The 4-neighbour kernel gives values from -1020 to 1020.
                val lap = 4 * (gray[i].toInt() and 0xFF) -
                    (gray[i - 1].toInt() and 0xFF) - (gray[i + 1].toInt() and 0xFF) -
                    (gray[i - w].toInt() and 0xFF) - (gray[i + w].toInt() and 0xFF)
                sum += lap
                sumSq += lap.toDouble() * lap
                n++
            }
        }
        val mean = sum / n
        // Population variance, computed as the mean of squares minus the squared mean.
        return sumSq / n - mean * mean
    }

    /** Mean luminance, 0 to 255. */
    fun meanLuma(gray: ByteArray): Double {
        if (gray.isEmpty()) return 0.0
        var sum = 0L
        for (b in gray) sum += b.toInt() and 0xFF
        // Averages over the whole buffer, whatever the image dimensions.
        return sum.toDouble() / gray.size
    }
}
