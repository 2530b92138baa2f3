package my.jalvotix.drive_earn.dashcam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import kotlin.math.max
import kotlin.math.min
import my.jalvotix.shared.adas.Adas
import my.jalvotix.shared.adas.Cover
import my.jalvotix.shared.adas.Detection
import my.jalvotix.shared.adas.Luma
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picture to detections: turns the camera picture upright, cuts out the [Cover] the assistant
 * asks for, runs the detection model on it and maps the boxes back to the whole upright picture
 * (normalised 0..1). Also hands back a small grey copy of the whole picture for the lane finder
 * and the view check.
 */
class AdasDetector(context: Context, hardware: String) : AutoCloseable {

    /** One analysed picture. [width]/[height] are the upright picture's size in pixels. */
    class Frame(
        val detections: List<Detection>,
        val luma: Luma,
        val cover: Cover,
        val inferMs: Double,
        val prepMs: Double,
        val width: Int,
        val height: Int,
    )

    private val wanted = if (hardware in Adas.HARDWARE) hardware else "auto"
    private val model: DetectionModel
    private var why = ""

    /** The hardware the model runs on. */
    val active: String

    init {
        // "auto" takes the fastest the phone offers; a wanted one that does not load falls back to
        // the processor, and note() says why.
        val order = if (wanted == "auto") listOf("npu", "gpu", "cpu") else listOf(wanted, "cpu").distinct()
        var loaded: DetectionModel? = null
        var used = "cpu"
        for (h in order) {
            loaded = try {
                DetectionModel(context.applicationContext, h)
            } catch (e: Exception) {
                if (h == wanted) why = "$h: ${e.message ?: e.javaClass.simpleName}"
                null
            }
            if (loaded != null) { used = h; break }
        }
        model = loaded ?: throw IllegalStateException("no detection model")
        active = used
    }

    fun note(): String = why

    fun analyze(image: ImageProxy, cover: Cover): Frame {
        val start = SystemClock.elapsedRealtime()
        val upright = upright(image)
        val w = upright.width
        val h = upright.height
        val luma = luma(upright)
        // The part of the picture the model looks at, squeezed into its square input.
        val left = (cover.x0 * w).toInt().coerceIn(0, w - 1)
        val top = (cover.y0 * h).toInt().coerceIn(0, h - 1)
        val cw = max(1, (cover.x1 * w).toInt().coerceAtMost(w) - left)
        val ch = max(1, (cover.y1 * h).toInt().coerceAtMost(h) - top)
        val crop = Bitmap.createBitmap(upright, left, top, cw, ch)
        val size = model.inputSize
        val input = Bitmap.createScaledBitmap(crop, size, size, true)
        val pixels = IntArray(size * size)
        input.getPixels(pixels, 0, size, 0, 0, size, size)
        val rgb = FloatArray(size * size * 3)
        for (i in pixels.indices) {
            val p = pixels[i]
            rgb[i * 3] = Color.red(p) / 255f
            rgb[i * 3 + 1] = Color.green(p) / 255f
            rgb[i * 3 + 2] = Color.blue(p) / 255f
        }
        val prepMs = (SystemClock.elapsedRealtime() - start).toDouble()

        val inferStart = SystemClock.elapsedRealtime()
        val rows = model.run(rgb)
        val inferMs = (SystemClock.elapsedRealtime() - inferStart).toDouble()

        val found = ArrayList<Detection>()
        for (r in nms(rows.filter { it.size >= 6 && it[4] >= MIN_SCORE && it[5].toInt() in LABELS.indices })) {
            // Model boxes are corners in the crop, 0..1; back to the whole upright picture.
            val x0 = (left + r[0].coerceIn(0f, 1f) * cw) / w
            val y0 = (top + r[1].coerceIn(0f, 1f) * ch) / h
            val x1 = (left + r[2].coerceIn(0f, 1f) * cw) / w
            val y1 = (top + r[3].coerceIn(0f, 1f) * ch) / h
            if (x1 <= x0 || y1 <= y0) continue
            val label = LABELS[r[5].toInt()]
            val colours = if (label == "person") colours(upright, x0, y0, x1, y1) else null
            found.add(
                Detection(
                    label, r[4].toDouble(), x0.toDouble(), y0.toDouble(), (x1 - x0).toDouble(), (y1 - y0).toDouble(),
                    colours?.get(0), colours?.get(1), colours?.get(2),
                ),
            )
        }
        if (input !== crop) input.recycle()
        if (crop !== upright) crop.recycle()
        upright.recycle()
        return Frame(found, luma, cover, inferMs, prepMs, w, h)
    }

    override fun close() = model.close()

    private fun upright(image: ImageProxy): Bitmap {
        val bitmap = image.toBitmap()
        val turned = image.imageInfo.rotationDegrees
        if (turned == 0) return bitmap
        val m = Matrix().apply { postRotate(turned.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    /** A grey copy [LUMA_WIDTH] wide, keeping the picture's proportions. */
    private fun luma(picture: Bitmap): Luma {
        val lw = min(LUMA_WIDTH, picture.width)
        val lh = max(1, Math.round(picture.height * lw.toFloat() / picture.width))
        val small = Bitmap.createScaledBitmap(picture, lw, lh, true)
        val px = IntArray(lw * lh)
        small.getPixels(px, 0, lw, 0, 0, lw, lh)
        if (small !== picture) small.recycle()
        val data = ByteArray(px.size)
        for (i in px.indices) {
            val p = px[i]
            data[i] = ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte()
        }
        return Luma(data, lw, lh)
    }

    /**
     * Shares of the upper body (top 60% of the box) that are navy, high-visibility yellow-green
     * or white, for telling officers apart.
     */
    private fun colours(picture: Bitmap, x0: Float, y0: Float, x1: Float, y1: Float): DoubleArray {
        val l = (x0 * picture.width).toInt().coerceIn(0, picture.width - 1)
        val r = (x1 * picture.width).toInt().coerceIn(l + 1, picture.width)
        val t = (y0 * picture.height).toInt().coerceIn(0, picture.height - 1)
        val b = (t + (y1 - y0) * 0.6f * picture.height).toInt().coerceIn(t + 1, picture.height)
        var navy = 0; var hivis = 0; var white = 0; var n = 0
        val hsv = FloatArray(3)
        val step = max(1, (r - l) / 24)
        for (y in t until b step step) for (x in l until r step step) {
            Color.colorToHSV(picture.getPixel(x, y), hsv)
            n++
            when {
                hsv[1] < 0.15f && hsv[2] > 0.8f -> white++
                hsv[0] in 50f..90f && hsv[1] > 0.5f && hsv[2] > 0.6f -> hivis++
                hsv[0] in 200f..250f && hsv[1] > 0.35f && hsv[2] in 0.1f..0.5f -> navy++
            }
        }
        if (n == 0) return doubleArrayOf(0.0, 0.0, 0.0)
        return doubleArrayOf(navy.toDouble() / n, hivis.toDouble() / n, white.toDouble() / n)
    }

    /** Keeps the best box of each overlapping group of one label. */
    private fun nms(rows: List<FloatArray>): List<FloatArray> {
        val kept = ArrayList<FloatArray>()
        for (r in rows.sortedByDescending { it[4] }) {
            if (kept.none { it[5] == r[5] && iou(it, r) > 0.5f }) kept.add(r)
        }
        return kept
    }

    private fun iou(a: FloatArray, b: FloatArray): Float {
        val iw = max(0f, min(a[2], b[2]) - max(a[0], b[0]))
        val ih = max(0f, min(a[3], b[3]) - max(a[1], b[1]))
        val inter = iw * ih
        val union = (a[2] - a[0]) * (a[3] - a[1]) + (b[2] - b[0]) * (b[3] - b[1]) - inter
        return if (union > 0f) inter / union else 0f
    }

    companion object {
        private const val MIN_SCORE = 0.2f
        private const val LUMA_WIDTH = 320

        /** The model's classes, in its output order. */
        private val LABELS = listOf("person", "bicycle", "car", "motorcycle", "bus", "truck")

        /** What this phone offers for running the model. */
        fun describe(context: Context): JSONObject = JSONObject()
            .put("choices", JSONArray(Adas.HARDWARE))
            .put("available", JSONArray(DetectionModel.available(context.applicationContext)))
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("soc", if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else Build.HARDWARE)
    }
}
