/*
 * Runs driver assistance on camera pictures handed over by CameraX. Each pass is throttled by
 * speed and phone heat, then picks a near or far road crop, runs the detector, may read plates,
 * and feeds the detections to the rules engine. The engine's alerts become hub alerts, tones and
 * speech. Pass state such as timers and inference history sits in plain fields written by analyze.
 * Fields read elsewhere are volatile, and the plate tracker has its own lock. close() marks the
 * instance closed and queues the releases on the analysis thread.
 */
package my.jalvotix.drive_earn.dashcam

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import my.jalvotix.drive_earn.engine.DriveHub
import my.jalvotix.drive_earn.engine.Speaker
import my.jalvotix.shared.adas.Adas
import my.jalvotix.shared.adas.AdasAlert
import my.jalvotix.shared.adas.AdasEngine
import my.jalvotix.shared.adas.AdasSettings
import my.jalvotix.shared.adas.Crops
import my.jalvotix.shared.i18n.Translator
import my.jalvotix.shared.plates.PlateSeen
import my.jalvotix.shared.plates.Plates
import kotlin.math.roundToInt

/**
 * Driver assistance: runs the detector on camera pictures and raises alerts.
 *
 * Analysis runs one picture at a time on its own thread.
 */
class Assistant(context: Context, settings: AdasSettings) :
    ImageAnalysis.Analyzer, AutoCloseable {

    /**
     * The application context is kept so that the long-lived analyzer holds no reference to the
     * caller's context.
     */
    private val app = context.applicationContext

    // Analysis runs on one background thread, below normal priority.
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "adas").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    /**
     * The hardware choice is read once here; the settings setter never rebuilds the detector.
     */
    private val detector = AdasDetector(app, settings.hardware)
    private val engine = AdasEngine(settings.withView())
    /**
     * Rolling window of the last eight model times. Zooming needs at least three entries averaging
     * 90 ms or less.
     */
    private val inferTimes = ArrayDeque<Double>()

    /** Rotation of the last picture, in degrees. */
    @Volatile
    var pictureRotation: Int = -1
        /**
         * Starting at -1 makes the first picture always count as a change, so onRotation fires
         * once at the start.
         */
        private set

    /** Called when that rotation changes. */
    @Volatile
    var onRotation: ((Int) -> Unit)? = null

    @Volatile
    private var closed = false

    /**
     * Set only by checkHeat. While true, analyze skips every pass and showView leaves the hub's
     * problem alone.
     */
    @Volatile
    private var hot = false
    /**
     * Last view problem from the engine. It is kept while hot so checkHeat can show it again once
     * heat clears.
     */
    private var viewProblem: String? = null
    /**
     * Only advanced on fast, zoomed passes, because the short-circuit in the far test skips the
     * increment otherwise.
     */
    private var passNo = 0

    /**
     * Times from elapsedRealtime in milliseconds. A lastHeatCheck of 0 means heat has not been
     * checked yet.
     */
    private var lastRun = 0L
    private var lastLog = 0L
    private var lastHeatCheck = 0L

    // Debug builds only: picture dumps and timing logs.
    private val debuggable = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    private val stats = Stats()

    /**
     * May be null, so every use goes through a safe call.
     */
    private val recorder = AdasRecorder.forDebug(context)

    /**
     * Null when creating the generator failed or after close.
     */
    private var tone: ToneGenerator? = null
    /**
     * analyze feeds this tracker and recentPlates reads it from any caller, so each access
     * synchronizes on it.
     */
    private val tracker = Plates.Tracker()
    @Volatile
    private var plates: PlateReader? = null

    /** Fallback speed when no drive update is available. */
    @Volatile
    var phoneSpeedKmh: Double? = null

    /**
     * The getter returns the engine's copy, whose fov comes from calibration rather than from the
     * value set. The setter also turns plate reading on or off.
     */
    var settings: AdasSettings
        get() = engine.settings
        set(value) {
            engine.settings = value.withView()
            setPlateReading(value.platesEvidence)
        }

    init {
        tone = try {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
        } catch (_: RuntimeException) {
            null // no tone generator: the alerts stay on the screen
        }
        setPlateReading(settings.platesEvidence)

        // Loaded once here; calibrationChanged reloads it.
        engine.calibration = DashcamHub.calibration(app)
    }

    private fun AdasSettings.withView() =
        copy(fov = DashcamHub.calibration(app).fovDeg.roundToInt())

    /**
     * A drive update's speed wins while a drive mode is active and an update exists. Otherwise the
     * phone speed is used, and null means no speed at all.
     */
    private fun speed(): Double? {
        if (DriveHub.mode != DriveHub.Mode.NONE) DriveHub.last?.let { return it.speedKmh }
        return phoneSpeedKmh
    }

    override fun analyze(imageProxy: ImageProxy) {
        try {
            if (closed) return
            val now = SystemClock.elapsedRealtime()
            // Runs on every incoming picture, even ones the throttle drops; checkHeat limits
            // itself to every 20 seconds.
            checkHeat(now)
            if (hot) return // analysis is off while the phone is hot
            val speed = speed()
            // Fewer passes the slower the car goes.
            val every = when {
                // For example, at 10 km/h a pass runs at most every 200 ms. With no speed or under
                // 3 km/h it runs once a second.
                speed == null || speed < 3 -> 1_000L
                speed < 25 -> 200L
                else -> 100L
            }
            if (now - lastRun < every) return
            // Set before the work, so a slow pass still counts from its start.
            lastRun = now

            val turned = imageProxy.imageInfo.rotationDegrees
            if (turned != pictureRotation) {
                pictureRotation = turned
                onRotation?.invoke(turned)
            }
            // Width and height of the picture once turned upright.
            val w = if (turned % 180 == 0) imageProxy.width else imageProxy.height
            val h = if (turned % 180 == 0) imageProxy.height else imageProxy.width
            val calibration = engine.calibration ?: DashcamHub.calibration(app)

            // For that upright 480x640 picture the proportion is 1.333.
            val proportion = h.toDouble() / w
            // Zooming only where the detector keeps up on average.
            val zooming = w >= 700 && (
                inferTimes.size >= 3 && inferTimes.average() <= 90 || forceZoom())
            // At speed, every other pass looks at the far patch.
            val far = speed != null && speed >= 25 && zooming && passNo++ % 2 == 1
            val cover = if (far) Crops.far(calibration, proportion) else Crops.road(calibration, proportion)

            val infStart = SystemClock.elapsedRealtime()
            val frame = detector.analyze(imageProxy, cover)
            // This covers the whole detector call, while the window keeps only frame.inferMs, the
            // model part.
            val infMs = SystemClock.elapsedRealtime() - infStart
            inferTimes.addLast(frame.inferMs)
            if (inferTimes.size > 8) inferTimes.removeFirst()

            if (debuggable) dumpReference(imageProxy)

            // Plates are read on the upright picture the detector just saw.
            plates?.let { reader ->
                if (reader.wants(frame.detections, w, now)) {
                    // The bitmap belongs to this block and is recycled even if annotate throws.
                    val upright = upright(imageProxy)
                    try {
                        val found = reader.annotate(frame.detections, upright, now)
                        if (found.isNotEmpty())
                            // Wall-clock time, unlike the pacing clock, so recentPlates compares
                            // times on the same clock.
                            synchronized(tracker) { tracker.feed(System.currentTimeMillis(), found) }
                    } finally {
                        upright.recycle()
                    }
                }
            }

            // True only with an active drive mode, a last update in state "navigating", and less
            // than 120 m to the next point.
            val navigating = DriveHub.last.takeIf { DriveHub.mode != DriveHub.Mode.NONE }
                .let { it != null && it.state == "navigating" && it.metersToNext < 120 }
            val feedStart = SystemClock.elapsedRealtime()
            val result = engine.feed(now, frame.detections, frame.luma, speed, navigating, frame.cover)
            val feedMs = SystemClock.elapsedRealtime() - feedStart
            // Measured from the pass start, so it includes the heat check, plates and rules, but
            // not the alerts and display below.
            val totalMs = SystemClock.elapsedRealtime() - now

            if (debuggable) {
                recorder?.frame(now, speed, navigating, frame, calibration)
                stats.add(totalMs, frame, far, feedMs, infMs, infStart - now)
                if (now - lastLog > 5_000) {
                    lastLog = now
                    Log.i(TAG, stats.report(w, h, speed, detector.active))
                    stats.reset()
                }
            }

            result.alerts.forEach(::warn)
            showView(result.view)
            if (engine.settings.overlay)
                // The upright w and h go along so the overlay can scale detection coordinates.
                DashcamHub.adasFrame(DashcamHub.AdasView(result.things, result.lane, w, h))
        } catch (e: Exception) {
            // A failed pass is logged and skipped.
            if (!closed) Log.w(TAG, "picture", e)
        } finally {
            // Closing the image on every path, early returns included, lets the camera hand over
            // the next picture.
            imageProxy.close()
        }
    }

    fun calibrationChanged() {
        engine.settings = engine.settings.withView()
        engine.calibration = DashcamHub.calibration(app)
        // The engine's tracker is cleared so tracking starts again under the new calibration.
        engine.tracker.reset()
    }

    /** Shows or clears a camera view problem, unless a heat warning is showing. */
    private fun showView(problem: String?) {
        // Only changes reach the hub. While hot, a new problem is just remembered for checkHeat.
        if (problem == viewProblem) return
        viewProblem = problem
        if (!hot) DashcamHub.update { state ->
            when {
                problem != null -> state.copy(adasProblem = "app.adas.view.$problem")
                // Clears only a view problem, leaving other problems such as the heat key in
                // place.
                state.adasProblem?.startsWith("app.adas.view.") == true -> state.copy(adasProblem = null)
                else -> state
            }
        }
    }

    /** Re-checks the phone's heat at most every 20 seconds. */
    private fun checkHeat(now: Long) {
        if (now - lastHeatCheck < 20_000 && lastHeatCheck != 0L) return
        lastHeatCheck = now
        val was = hot
        // The battery temperature comes in tenths of a degree, so 415 becomes 41.5. A zero or
        // negative reading is passed as null, and the previous state goes in as well.
        hot = Adas.paused(
            settings.heatLimit,
            if (Build.VERSION.SDK_INT >= 29)
                app.getSystemService(PowerManager::class.java).currentThermalStatus
            else null,
            app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                ?.takeIf { it > 0 }?.let { it / 10.0 },
            was,
        )
        if (hot != was)
            // Entering heat replaces a showing view problem; leaving it shows that problem again.
            DashcamHub.update { it.copy(adasProblem = if (hot) "app.adas.hot" else viewProblem?.let { v -> "app.adas.view.$v" }) }
    }

    fun hardware() = Pair(detector.active, detector.note())

    /** Releases everything on the analysis thread, after the pass in progress. */
    override fun close() {
        // Later analyze calls return at once. The single thread runs the release task only after
        // the pass in progress. shutdown still runs queued tasks but takes no new ones.
        closed = true
        executor.execute {
            recorder?.close()
            detector.close()
            plates?.close()
            plates = null
            tone?.release()
            tone = null
        }
        executor.shutdown()
    }

    override fun getDefaultTargetResolution(): Size? = null
    /**
     * Coordinates stay in the buffer's own space. Rotation is handled here by upright and by the
     * width and height swap in analyze.
     */
    override fun getTargetCoordinateSystem(): Int = ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL
    override fun updateTransform(matrix: Matrix?) {}

    /** Plates seen lately. */
    fun recentPlates(): List<PlateSeen> =
        synchronized(tracker) { tracker.recent(System.currentTimeMillis()) }

    /**
     * The picture turned upright.
     *
     * Caller recycles it.
     */
    private fun upright(image: ImageProxy): Bitmap {
        val bitmap = image.toBitmap()
        val turned = image.imageInfo.rotationDegrees
        if (turned == 0) return bitmap
        val matrix = Matrix().apply { postRotate(turned.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    /** Saves a small upright copy of the picture when an "adas-dump" marker exists. */
    private fun dumpReference(image: ImageProxy) {
        val dir = app.getExternalFilesDir(null)
        if (dir == null || !File(dir, "adas-dump").exists()) return
        try {
            val bitmap = upright(image)
            // 128 px wide with the proportion kept: an upright 480x640 picture becomes 128x171.
            val small = Bitmap.createScaledBitmap(
                bitmap, 128, Math.round(bitmap.height * 128f / bitmap.width), true,
            )
            val folder = File(dir, "adas-dumps")
            folder.mkdirs()
            // The same file is overwritten on every pass while the marker exists.
            FileOutputStream(File(folder, "reference.png")).use {
                small.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            bitmap.recycle()
            small.recycle()
        } catch (e: Exception) {
            Log.w(TAG, "dump", e)
        }
    }

    /** Off on a shipped build; left on one by putting a file on the phone. */
    private fun forceZoom(): Boolean {
        if (!debuggable) return false
        return app.getExternalFilesDir(null)?.let { File(it, "adas-far").exists() } ?: false
    }

    private fun setPlateReading(on: Boolean) {
        // On failure plates stays null and the reader is tried again the next time the setting
        // turns it on.
        if (on && plates == null) {
            plates = try {
                PlateReader()
            } catch (e: Throwable) {
                Log.w(TAG, "plate reader", e)
                null
            }
        } else if (!on) {
            // plates is cleared first so the next pass skips reading. The tracker is emptied so
            // recentPlates drops plates from the earlier session.
            plates?.let { reader ->
                plates = null
                // Closed on the analysis thread, after any pass in progress.
                executor.execute { reader.close() }
                synchronized(tracker) { tracker.clear() }
            }
        }
    }

    fun warn(alert: AdasAlert) {
        // An alert without a spoken key is dropped entirely: no hub alert, tone or speech.
        val key = sayKey(alert) ?: return
        DashcamHub.adasAlert(alert)
        val settings = engine.settings
        if (settings.sound) {
            // A critical alert plays the guard tone for 400 ms; any other level plays a 200 ms
            // beep.
            tone?.startTone(
                if (alert.level == "critical") ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD else ToneGenerator.TONE_PROP_BEEP2,
                if (alert.level == "critical") 400 else 200,
            )
        }
        if (settings.speech)
            // Falls back to English when no spoken language is set.
            Speaker.urgent(Translator.forLanguage(Speaker.spoken ?: "en")(key))
    }

    /** Counts how long each step of a pass takes. */
    class Stats {
        /**
         * Running sums over one log window; report divides each by n.
         */
        private var n = 0
        private var total = 0.0
        private var prep = 0.0
        private var infer = 0.0
        private var det = 0.0
        private var feed = 0.0
        private var head = 0.0
        private var far = 0
        private var seen = 0

        /**
         * analyze passes its totalMs as took, the detector call time as detMs, and the time before
         * that call as headMs.
         */
        fun add(took: Long, f: AdasDetector.Frame, wasFar: Boolean, feedMs: Long, detMs: Long, headMs: Long) {
            n++
            this.total += took
            this.feed += feedMs
            this.det += detMs
            this.head += headMs
            this.prep += f.prepMs
            this.infer += f.inferMs
            if (wasFar) this.far++
            this.seen += f.detections.size
        }

        fun report(w: Int, h: Int, speed: Double?, hw: String): String {
            if (n == 0) return "no pictures"
            // Example: 20 passes totalling 1200 ms report 60 ms per pass.
            return "${w}x$h $hw " +
                "speed ${speed?.toInt()}: $n passes in 5 s ($far zoomed), " +
                "per pass ${"%.0f".format(total / n)} ms " +
                "(picture ${"%.0f".format(prep / n)}, " +
                "model ${"%.0f".format(infer / n)}, " +
                "rules ${"%.0f".format(feed / n)}, " +
                "detector call ${"%.0f".format(det / n)}, " +
                "before it ${"%.0f".format(head / n)}), " +
                "${"%.1f".format(seen.toDouble() / n)} things"
        }

        fun reset() {
            // Called after each log, so every report covers only its own window.
            n = 0; total = 0.0; prep = 0.0; infer = 0.0; far = 0; seen = 0; feed = 0.0; det = 0.0; head = 0.0
        }
    }

    companion object {
        private const val TAG = "Adas"

        /** The translation a spoken alert reads, if it reads at all. */
        fun sayKey(alert: AdasAlert): String? = when (alert.type) {
            "collision" -> if (alert.level == "critical") "app.adas.say.collisionCritical"
                           else "app.adas.say.collision"
            "people" -> if (alert.level == "critical") "app.adas.say.peopleCritical"
                        else "app.adas.say.people"
            "lane" -> if (alert.side == "right") "app.adas.say.laneRight" else "app.adas.say.laneLeft"
            "headway" -> "app.adas.say.headway"
            "rider" -> "app.adas.say.rider"
            "officer" -> "app.adas.say.officer"
            else -> null
        }
    }
}
