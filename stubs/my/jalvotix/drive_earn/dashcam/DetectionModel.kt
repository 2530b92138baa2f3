// Stand-in for the trained road-user detection model and the runtime that runs it (neither is in
// the repo nor served here): loads on the processor only. It finds boxes of plain solid colour in its
// RGB input, one colour per class, in the model's class order:
//   person red (255, 0, 0), bicycle green (0, 255, 0), car blue (0, 0, 255),
//   motorcycle yellow (255, 255, 0), bus magenta (255, 0, 255), truck cyan (0, 255, 255).
// Each patch of touching pixels of one colour (every channel within 0.15 of it) gives the box around
// it, scored by the share of the box in that colour.
package my.jalvotix.drive_earn.dashcam

import android.content.Context
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DetectionModel(context: Context, hardware: String) : AutoCloseable {
    init {
        if (hardware != "cpu") throw UnsupportedOperationException("no $hardware delegate")
    }

    /** Side of the square RGB input. */
    val inputSize = 320

    /** Rows of x0, y0, x1, y1 (0..1 in the input), score, class. */
    fun run(rgb: FloatArray): List<FloatArray> {
        val n = inputSize
        require(rgb.size == n * n * 3)
        // The class each pixel's colour stands for, or -1.
        val kind = IntArray(n * n) { i -> COLOURS.indexOfFirst { c -> (0..2).all { abs(rgb[i * 3 + it] - c[it]) <= 0.15f } } }
        val seen = BooleanArray(n * n)
        val queue = IntArray(n * n)
        val rows = ArrayList<FloatArray>()
        for (start in kind.indices) {
            val k = kind[start]
            if (k < 0 || seen[start]) continue
            // Floods the patch from here, keeping its bounds.
            var head = 0
            var tail = 0
            queue[tail++] = start
            seen[start] = true
            var x0 = n; var y0 = n; var x1 = -1; var y1 = -1
            while (head < tail) {
                val p = queue[head++]
                val x = p % n
                val y = p / n
                x0 = min(x0, x); x1 = max(x1, x); y0 = min(y0, y); y1 = max(y1, y)
                for (q in intArrayOf(if (x > 0) p - 1 else -1, if (x < n - 1) p + 1 else -1, p - n, p + n)) {
                    if (q in kind.indices && !seen[q] && kind[q] == k) { seen[q] = true; queue[tail++] = q }
                }
            }
            if (tail < MIN_PIXELS) continue
            var same = 0
            for (y in y0..y1) for (x in x0..x1) if (kind[y * n + x] == k) same++
            val score = same.toFloat() / ((x1 - x0 + 1) * (y1 - y0 + 1))
            rows.add(floatArrayOf(x0 / n.toFloat(), y0 / n.toFloat(), (x1 + 1) / n.toFloat(), (y1 + 1) / n.toFloat(), score, k.toFloat()))
        }
        return rows
    }

    override fun close() {}

    companion object {
        /** The class colours, 0..1, in class order. */
        private val COLOURS = listOf(
            floatArrayOf(1f, 0f, 0f), floatArrayOf(0f, 1f, 0f), floatArrayOf(0f, 0f, 1f),
            floatArrayOf(1f, 1f, 0f), floatArrayOf(1f, 0f, 1f), floatArrayOf(0f, 1f, 1f),
        )

        /** Smaller patches are specks, not things. */
        private const val MIN_PIXELS = 20

        fun available(context: Context): List<String> = listOf("cpu")
    }
}
