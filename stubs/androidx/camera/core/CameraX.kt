// Stand-in for CameraX core (androidx.camera.core; not served here): the use cases and camera
// controls the dashcam calls. Nothing reaches a real camera: ProcessCameraProvider's stand-in camera
// sees a picture ([CameraScene]: a PNG or JPEG file given with `!frame FILE`, until then a plain road
// scene), and its analysis frames, stills and photos are that picture at their size. It is mounted
// as the picture shows the road, so frames come upright (rotation 0): Robolectric's legacy graphics
// can't turn a bitmap. Frames, stills and photos are made and read with pixels, not a Canvas.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.core.util.Consumer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Sizes the stand-in camera offers, largest first. */
internal val CAMERA_SIZES = listOf(Size(1920, 1080), Size(1280, 960), Size(1280, 720), Size(1024, 768), Size(640, 480))

/** The size of stills and photos: the camera's largest 4:3 size, as CameraX takes them. */
internal val STILL_SIZE = Size(1280, 960)

/** What the stand-in camera sees: the picture last given to [sees], or until then a plain road. */
object CameraScene {
    private var picture: Bitmap? = null
    private val sized = HashMap<Size, Bitmap>()

    /** From now on the camera sees the picture in [file] (PNG or JPEG). */
    @JvmStatic
    fun sees(file: File) {
        // Read with ImageIO: Robolectric's legacy BitmapFactory makes up a bitmap for any path.
        val image = javax.imageio.ImageIO.read(file) ?: throw IllegalArgumentException("no PNG or JPEG picture in $file")
        val px = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val b = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).apply {
            setPixels(px, 0, image.width, 0, 0, image.width, image.height)
        }
        synchronized(this) { picture = b; sized.clear() }
    }

    /** The picture scaled to [size]. Shared: callers copy it before changing or recycling it. */
    @Synchronized
    internal fun at(size: Size): Bitmap = sized.getOrPut(size) {
        val p = picture ?: road().also { picture = it }
        if (p.width == size.width && p.height == size.height) p else Bitmap.createScaledBitmap(p, size.width, size.height, true)
    }

    /** A grey road below a lighter sky, the horizon at 42% of the height, two white lane lines meeting there. */
    private fun road(): Bitmap {
        val w = 640
        val h = 480
        val horizon = (h * 0.42).toInt()
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Each line widens from 2 px at the horizon to 32 px at the bottom, reaching 10% and 90% of the width.
            val t = (y - horizon).toDouble() / (h - horizon)
            val half = 1 + 15 * t
            val onLine = y >= horizon && listOf(0.1, 0.9).any { end -> Math.abs(x - w * (0.5 + (end - 0.5) * t)) <= half }
            px[y * w + x] = when {
                y < horizon -> Color.rgb(150, 170, 190)
                onLine -> Color.WHITE
                else -> Color.rgb(80, 80, 80)
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }
}

abstract class UseCase {
    /** Set while bound to the stand-in camera. */
    internal var bound = false
    /** Effects bound with it. */
    internal var effects: List<CameraEffect> = emptyList()
    internal open fun onBind() {}
    internal open fun onUnbind() {}
}

abstract class CameraEffect(targets: Int) {
    companion object {
        const val VIDEO_CAPTURE = 2
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class UseCaseGroup private constructor(val useCases: List<UseCase>, val effects: List<CameraEffect>) {
    class Builder {
        private val useCases = ArrayList<UseCase>()
        private val effects = ArrayList<CameraEffect>()
        fun addUseCase(u: UseCase) = apply { useCases.add(u) }
        fun addEffect(e: CameraEffect) = apply { effects.add(e) }
        fun build() = UseCaseGroup(useCases.toList(), effects.toList())
    }
}

interface Camera {
    val cameraControl: CameraControl
}

interface CameraControl {
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
}

open class MeteringPoint internal constructor(x: Float, y: Float, size: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float, size: Float) = MeteringPoint(x / width, y / height, size)
}

class FocusMeteringAction private constructor(point: MeteringPoint, val flags: Int, autoCancel: Boolean) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancel = true
        fun disableAutoCancel() = apply { autoCancel = false }
        fun build() = FocusMeteringAction(point, flags, autoCancel)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
}

/** A surface the camera wants drawn into, and the size it draws at. */
class SurfaceRequest internal constructor(val resolution: Size, private val rotation: Int) {
    class TransformationInfo internal constructor(val rotationDegrees: Int)
    fun interface TransformationInfoListener { fun onTransformationInfoUpdate(info: TransformationInfo) }
    class Result internal constructor(surface: Surface)

    internal var surface: Surface? = null
    private var done: Pair<Executor, Consumer<Result>>? = null

    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) {
        executor.execute { listener.onTransformationInfoUpdate(TransformationInfo(rotation)) }
    }

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        this.surface = surface
        done = executor to resultListener
        // The camera draws one picture into it, as a preview frame.
        try {
            val canvas = surface.lockCanvas(null)
            canvas.drawColor(Color.DKGRAY)
            surface.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
        }
    }

    /** The camera stops using the surface. */
    internal fun willNotUse() {
        val s = surface ?: return
        surface = null
        done?.let { (executor, listener) -> executor.execute { listener.accept(Result(s)) } }
    }
}

class Preview private constructor(targetFrameRate: Range<Int>?) : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested(request: SurfaceRequest) }

    private var provider: Pair<Executor, SurfaceProvider>? = null
    private var request: SurfaceRequest? = null

    fun setSurfaceProvider(executor: Executor, provider: SurfaceProvider?) {
        this.provider = provider?.let { executor to it }
        if (bound) onBind()
    }

    override fun onBind() {
        onUnbind()
        val (executor, p) = provider ?: return
        val r = SurfaceRequest(Size(1280, 720), 90).also { request = it }
        executor.execute { p.onSurfaceRequested(r) }
    }

    override fun onUnbind() {
        request?.willNotUse()
        request = null
    }

    class Builder {
        private var rate: Range<Int>? = null
        fun setTargetFrameRate(range: Range<Int>) = apply { rate = range }
        fun build() = Preview(rate)
    }
}

class ImageAnalysis private constructor(
    private val selector: ResolutionSelector?,
    backpressureStrategy: Int,
    outputImageFormat: Int,
    internal val captureOptions: Map<Any, Any>,
) : UseCase() {
    interface Analyzer {
        fun analyze(image: ImageProxy)
        fun getDefaultTargetResolution(): Size? = null
        fun getTargetCoordinateSystem(): Int = COORDINATE_SYSTEM_ORIGINAL
        fun updateTransform(matrix: Matrix?) {}
    }

    private var analyzer: Pair<Executor, Analyzer>? = null
    private var thread: HandlerThread? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    /** The size the selector picks among the camera's sizes. */
    internal val resolution: Size get() = selector?.pick(CAMERA_SIZES) ?: Size(640, 480)

    override fun onBind() {
        val size = resolution
        val t = HandlerThread("camera-analysis").apply { start() }
        thread = t
        val handler = Handler(t.looper)
        val busy = AtomicBoolean(false)
        // Frames at the target rate; with KEEP_ONLY_LATEST a frame is dropped while the last one is open.
        @Suppress("UNCHECKED_CAST")
        val fps = (captureOptions.values.firstOrNull { it is Range<*> } as? Range<Int>)?.upper ?: 30
        val pump = object : Runnable {
            override fun run() {
                val (executor, a) = analyzer ?: return run { handler.postDelayed(this, 1000L / fps) }
                if (busy.compareAndSet(false, true)) {
                    val frame = Frame(size) { busy.set(false) }
                    try { executor.execute { a.analyze(frame) } } catch (e: Exception) { busy.set(false) }
                }
                handler.postDelayed(this, 1000L / fps)
            }
        }
        handler.post(pump)
    }

    override fun onUnbind() {
        thread?.quitSafely()
        thread = null
    }

    private class Frame(private val size: Size, private val onClose: () -> Unit) : ImageProxy {
        // What the camera sees at the analysis size, upright.
        override val width = size.width
        override val height = size.height
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
        private val closed = AtomicBoolean(false)
        override fun toBitmap(): Bitmap = CameraScene.at(size).copy(Bitmap.Config.ARGB_8888, true)
        override fun close() { if (closed.compareAndSet(false, true)) onClose() }
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        private var backpressure = STRATEGY_KEEP_ONLY_LATEST
        private var format = OUTPUT_IMAGE_FORMAT_YUV_420_888
        internal val captureOptions = HashMap<Any, Any>()
        fun setResolutionSelector(s: ResolutionSelector) = apply { selector = s }
        fun setBackpressureStrategy(strategy: Int) = apply { backpressure = strategy }
        fun setOutputImageFormat(f: Int) = apply { format = f }
        fun build() = ImageAnalysis(selector, backpressure, format, HashMap(captureOptions))
    }

    companion object {
        const val COORDINATE_SYSTEM_ORIGINAL = 0
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class ImageCaptureException(imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(captureMode: Int) : UseCase() {
    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
    }

    class OutputFileResults internal constructor(savedUri: android.net.Uri?)

    interface OnImageSavedCallback {
        fun onCaptureStarted() {}
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
        fun onCaptureProcessProgressed(progress: Int) {}
        fun onPostviewBitmapAvailable(bitmap: Bitmap) {}
    }

    /** Writes a JPEG of what the camera sees, at [STILL_SIZE], to the file. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        Thread {
            executor.execute { callback.onCaptureStarted() }
            try {
                if (!bound) throw IllegalStateException("Not bound to a valid Camera")
                // Written beside it first, so the file appears whole.
                val part = File(options.file.path + ".part")
                val saved = part.outputStream().use { CameraScene.at(STILL_SIZE).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                if (!saved || !part.renameTo(options.file)) throw java.io.IOException("no JPEG written")
                executor.execute { callback.onImageSaved(OutputFileResults(android.net.Uri.fromFile(options.file))) }
            } catch (e: Exception) {
                executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, e.message ?: "capture", e)) }
            }
        }.start()
    }

    class Builder {
        private var mode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(m: Int) = apply { mode = m }
        fun build() = ImageCapture(mode)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
    }
}

/** The stand-in camera behind a bind: metering is taken as asked and reported set. */
internal class StandInCamera(val group: UseCaseGroup) : Camera {
    override val cameraControl = object : CameraControl {
        override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
            SettableFuture.create<FocusMeteringResult>().apply {
                set(FocusMeteringResult(action.flags and FocusMeteringAction.FLAG_AF != 0))
            }
    }

    fun open() = group.useCases.forEach { it.bound = true; it.effects = group.effects; it.onBind() }
    fun close() = group.useCases.forEach { it.onUnbind(); it.bound = false }
}
