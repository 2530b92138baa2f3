// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text; not served here, nor its
// on-device model): the recognizer hands the picture to Debian's tesseract (tesseract-ocr, found on
// PATH) and gives back the text it reads, in blocks of lines, each line with its confidence (0..1,
// the mean of its words'). Tesseract lays out the page itself (--psm 3); the picture goes to it with
// a white border, as its documentation advises for text that runs close to the picture's edges.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class Line internal constructor(val text: String, val confidence: Float)
    class TextBlock internal constructor(val lines: List<Line>)
}

interface TextRecognizer : AutoCloseable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        @Volatile private var closed = false
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognition").apply { isDaemon = true } }

        override fun process(image: InputImage): Task<Text> {
            if (closed) return Tasks.forException(IllegalStateException("closed"))
            val bitmap = image.bitmapInternal
            if (bitmap == null || image.rotationDegrees != 0) return Tasks.forException(IllegalArgumentException("only upright bitmaps"))
            // The pixels are taken now: the caller may recycle the bitmap once it stops waiting.
            val w = bitmap.width
            val h = bitmap.height
            val px = IntArray(w * h)
            bitmap.getPixels(px, 0, w, 0, 0, w, h)
            return Tasks.call(worker, Callable { read(w, h, px) })
        }

        override fun close() {
            closed = true
            worker.shutdown()
        }
    }

    /** Tesseract's reading of the picture: its TSV words, grouped in lines and blocks. */
    private fun read(w: Int, h: Int, px: IntArray): Text {
        // A binary PPM of the picture in its border.
        val pw = w + 2 * BORDER
        val ph = h + 2 * BORDER
        val header = "P6 $pw $ph 255\n".toByteArray()
        val ppm = ByteArray(header.size + pw * ph * 3) { 0xFF.toByte() }
        header.copyInto(ppm)
        for (y in 0 until h) for (x in 0 until w) {
            val c = px[y * w + x]
            val at = header.size + ((y + BORDER) * pw + x + BORDER) * 3
            ppm[at] = (c shr 16).toByte(); ppm[at + 1] = (c shr 8).toByte(); ppm[at + 2] = c.toByte()
        }
        val p = ProcessBuilder("tesseract", "stdin", "stdout", "--psm", "3", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .start()
        p.outputStream.use { it.write(ppm) }
        val tsv = p.inputStream.bufferedReader().readLines()
        if (p.waitFor() != 0) throw IllegalStateException("tesseract failed")
        // Columns: level page block paragraph line word left top width height conf text; words are level 5.
        val lines = LinkedHashMap<List<String>, MutableList<Pair<String, Float>>>()
        for (row in tsv.drop(1)) {
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5" || c[11].isBlank()) continue
            lines.getOrPut(c.subList(2, 5)) { ArrayList() }.add(c[11].trim() to c[10].toFloat() / 100f)
        }
        val blocks = lines.entries.groupBy({ it.key[0] }) { (_, words) ->
            // Rounded to hundredths, so runs on other processors give the same numbers.
            Text.Line(words.joinToString(" ") { it.first }, Math.round(words.map { it.second }.average() * 100) / 100f)
        }
        return Text(blocks.values.map { Text.TextBlock(it) })
    }

    /** Pixels of white round the picture. */
    private const val BORDER = 20
}
