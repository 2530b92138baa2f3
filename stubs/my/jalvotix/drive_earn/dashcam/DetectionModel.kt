// Stand-in for the trained road-user detection model and the runtime that runs it (neither is in
// the repo nor served here): loads on the processor only and finds nothing.
package my.jalvotix.drive_earn.dashcam

import android.content.Context

class DetectionModel(context: Context, hardware: String) : AutoCloseable {
    init {
        if (hardware != "cpu") throw UnsupportedOperationException("no $hardware delegate")
    }

    /** Side of the square RGB input. */
    val inputSize = 320

    /** Rows of x0, y0, x1, y1 (0..1 in the input), score, class. */
    fun run(rgb: FloatArray): List<FloatArray> {
        require(rgb.size == inputSize * inputSize * 3)
        return emptyList()
    }

    override fun close() {}

    companion object {
        fun available(context: Context): List<String> = listOf("cpu")
    }
}
