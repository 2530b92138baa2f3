// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text; not served here, nor its
// on-device model): a recognizer that finds no text in any picture.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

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

        override fun process(image: InputImage): Task<Text> =
            if (closed) Tasks.forException(IllegalStateException("closed"))
            else Tasks.forResult(Text(emptyList()))

        override fun close() { closed = true }
    }
}
