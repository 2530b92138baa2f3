// Stand-in for CameraX video (androidx.camera.video; not served here): a recorder that writes a
// small real file while recording (an MP4 header and a growing media box) and sends Start and
// Finalize events; a bound overlay effect is drawn once a second. It also does the system decoder's
// part: what the camera saw while recording ([CameraScene] at the video's size, looked at each
// second) becomes the file's frames in Robolectric's MediaMetadataRetriever, one every half second,
// so thumbnails read the recording.
package androidx.camera.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size
import androidx.camera.core.CameraScene
import androidx.camera.core.UseCase
import androidx.camera.effects.OverlayEffect
import androidx.core.util.Consumer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executor
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class Quality private constructor(name: String, val size: Size) {
    companion object {
        @JvmField val SD = Quality("SD", Size(720, 480))
        @JvmField val HD = Quality("HD", Size(1280, 720))
        @JvmField val FHD = Quality("FHD", Size(1920, 1080))
    }
}

class FallbackStrategy private constructor(floor: Quality) {
    companion object {
        fun lowerQualityOrHigherThan(quality: Quality) = FallbackStrategy(quality)
    }
}

class QualitySelector private constructor(val quality: Quality, fallback: FallbackStrategy) {
    companion object {
        fun from(quality: Quality, fallback: FallbackStrategy) = QualitySelector(quality, fallback)
    }
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) { fun build() = FileOutputOptions(file) }
}

class RecordingStats internal constructor(val recordedDurationNanos: Long)

open class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
    class Start internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)
    class Finalize internal constructor(stats: RecordingStats, val error: Int, cause: Throwable?) : VideoRecordEvent(stats) {
        companion object {
            const val ERROR_NONE = 0
            const val ERROR_UNKNOWN = 1
            const val ERROR_INVALID_OUTPUT_OPTIONS = 5
            const val ERROR_DURATION_LIMIT_REACHED = 9
        }
    }
}

class Recording internal constructor(private val stop: () -> Unit) : AutoCloseable {
    override fun close() = stop.invoke()
}

class PendingRecording internal constructor(
    private val recorder: Recorder,
    private val context: Context,
    private val output: FileOutputOptions,
) {
    private var audio = false

    fun withAudioEnabled(): PendingRecording = apply {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Attempted to enable audio for recording but application does not have RECORD_AUDIO permission granted.")
        }
        audio = true
    }

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording =
        recorder.start(output.file, audio, executor, listener)
}

class Recorder private constructor(private val qualitySelector: QualitySelector, private val targetBitrate: Int) {
    @Volatile private var active: Recording? = null
    internal var capture: VideoCapture<Recorder>? = null

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(this, context, options)

    @Synchronized
    internal fun start(file: File, audio: Boolean, executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        check(active == null) { "A recording is already in progress. Previous recordings must be stopped before a new recording can be started." }
        val thread = HandlerThread("recorder").apply { start() }
        val handler = Handler(thread.looper)
        val startedNs = SystemClock.elapsedRealtimeNanos()
        // The fallback strategy is never read, so the recording always takes the selector's
        // quality size; CameraX instead falls back to another quality when the camera lacks the
        // chosen one.
        val size = qualitySelector.quality.size
        // A byte budget for each second of picture (and sound); kept tiny so files stay small.
        val perSecond = (targetBitrate / 8 / 10_000).coerceAtLeast(64) + if (audio) 16 else 0
        var written = 0L
        // What the camera saw, by nanoseconds into the recording.
        val seen = ArrayList<Pair<Long, android.graphics.Bitmap>>()
        var error = VideoRecordEvent.Finalize.ERROR_NONE
        var cause: Throwable? = null
        val out = try {
            RandomAccessFile(file, "rw").apply {
                setLength(0)
                // ISO base media header: an ftyp box, then an mdat box grown as frames arrive.
                write(byteArrayOf(0, 0, 0, 20) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "mp41".toByteArray())
                write(byteArrayOf(0, 0, 0, 8) + "mdat".toByteArray())
            }
        } catch (e: Exception) {
            error = VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS; cause = e; null
        }
        fun stats() = RecordingStats(SystemClock.elapsedRealtimeNanos() - startedNs)
        val second = object : Runnable {
            override fun run() {
                try {
                    // Patterned filler bytes stand in for encoded video, so the file is an ftyp
                    // header plus an mdat of filler that will not play, unlike the encoded MP4
                    // that CameraX writes.
                    out?.write(ByteArray(perSecond) { (it * 31 + written).toByte() })
                    written += perSecond
                } catch (e: Exception) {
                    error = VideoRecordEvent.Finalize.ERROR_UNKNOWN; cause = e
                }
                seen.add(SystemClock.elapsedRealtimeNanos() - startedNs to CameraScene.at(size))
                // Overlays are drawn once a second at a fixed rotation of 90, while CameraX calls
                // the draw listener for each recorded frame with that frame's own rotation.
                capture?.effects?.filterIsInstance<OverlayEffect>()?.forEach { it.drawFrame(size, 90) }
                handler.postDelayed(this, 1000)
            }
        }
        lateinit var recording: Recording
        recording = Recording {
            synchronized(this) {
                if (active !== recording) return@Recording
                active = null
            }
            handler.removeCallbacks(second)
            handler.post {
                try {
                    out?.apply {
                        // The mdat box size now covers what was written.
                        seek(20); writeInt((8 + written).toInt()); close()
                    }
                    // Each half second's frame is the last picture seen by then.
                    var last = 0
                    if (out != null && seen.isNotEmpty()) for (half in 0..stats().recordedDurationNanos / 500_000_000L) {
                        val at = half * 500_000_000L
                        while (last + 1 < seen.size && seen[last + 1].first <= at) last++
                        ShadowMediaMetadataRetriever.addFrame(file.absolutePath, at / 1000, seen[last].second)
                    }
                } catch (e: Exception) {}
                thread.quitSafely()
                val stats = stats()
                executor.execute { listener.accept(VideoRecordEvent.Finalize(stats, error, cause)) }
            }
        }
        active = recording
        executor.execute { listener.accept(VideoRecordEvent.Start(stats())) }
        if (out == null) recording.close() else handler.post(second)
        return recording
    }

    class Builder {
        private var selector = QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))
        private var bitrate = 0
        fun setQualitySelector(s: QualitySelector) = apply { selector = s }
        fun setTargetVideoEncodingBitRate(bps: Int) = apply {
            require(bps > 0) { "The requested target bitrate $bps is not supported. Target bitrate must be greater than 0." }
            bitrate = bps
        }
        fun build() = Recorder(selector, if (bitrate > 0) bitrate else 10_000_000)
    }
}

/**
 * The target frame rate is kept in no field and never used; CameraX uses it to choose the capture
 * frame rate.
 */
class VideoCapture<T> private constructor(val output: T, targetFrameRate: Range<Int>?) : UseCase() {
    class Builder<T>(private val output: T) {
        private var rate: Range<Int>? = null
        fun setTargetFrameRate(range: Range<Int>) = apply { rate = range }
        fun build() = VideoCapture(output, rate).also { v -> (output as? Recorder)?.capture = v as VideoCapture<Recorder> }
    }
}
