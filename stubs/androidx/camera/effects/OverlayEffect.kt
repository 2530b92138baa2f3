// Stand-in for CameraX effects (androidx.camera.effects; not served here): an overlay drawn on the
// recorded frames. The stand-in recorder asks it for one frame a second.
package androidx.camera.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.util.Size
import androidx.camera.core.CameraEffect
import androidx.core.util.Consumer
import java.util.function.Function

class OverlayEffect(
    targets: Int,
    queueDepth: Int,
    private val handler: Handler,
    private val errorListener: Consumer<Throwable>,
) : CameraEffect(targets), AutoCloseable {
    @Volatile private var listener: Function<Frame, Boolean>? = null
    @Volatile private var closed = false

    fun setOnDrawListener(l: Function<Frame, Boolean>?) { listener = l }

    /** One frame of [size], drawn on the overlay's own thread. */
    internal fun drawFrame(size: Size, rotationDegrees: Int) {
        if (closed) return
        handler.post {
            val l = listener ?: return@post
            try {
                val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                l.apply(Frame(size, rotationDegrees, Canvas(bitmap)))
                bitmap.recycle()
            } catch (e: Throwable) {
                errorListener.accept(e)
            }
        }
    }

    override fun close() { closed = true; listener = null }
}

class Frame internal constructor(val size: Size, val rotationDegrees: Int, val overlayCanvas: Canvas)
