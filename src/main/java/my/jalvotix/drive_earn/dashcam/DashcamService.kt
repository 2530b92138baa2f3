/*
 * Runs the phone camera as a foreground service in one of two modes: recording dashcam segments
 * with sound, stills, burned-in marks and impact locking, or only watching the road so the driver
 * assistance can analyse frames. onStartCommand picks the mode, declares the foreground service
 * and waits for the CameraX provider, then bind attaches use cases and beginRecording starts the
 * first segment. The rotate timer closes a segment, and the Finalize event saves it and then
 * starts the next one, falls back to watching or finishes the service. The flags recordOn and
 * running, the bind level and the overlay effect are shared by these paths. State reaches the UI
 * through DashcamHub.update.
 */
package my.jalvotix.drive_earn.dashcam

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.util.Range
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.effects.Frame
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import my.jalvotix.drive_earn.MainActivity
import my.jalvotix.drive_earn.earn.EarnSessionHub
import my.jalvotix.drive_earn.engine.DriveHub
import my.jalvotix.shared.adas.AdasAlert
import my.jalvotix.shared.adas.AdasSettings
import my.jalvotix.shared.camview.CamCalibration
import my.jalvotix.shared.camview.CamView
import my.jalvotix.shared.dashcam.Dashcam
import my.jalvotix.shared.dashcam.DashcamSettings
import my.jalvotix.shared.dashcam.ImpactDetector
import my.jalvotix.shared.dashcam.Segment
import my.jalvotix.shared.evidence.Evidence
import my.jalvotix.shared.evidence.IncidentMeta
import my.jalvotix.shared.evidence.PackContext
import my.jalvotix.shared.evidence.Still
import my.jalvotix.shared.plates.PlateSeen

/**
 * Foreground service that records dashcam segments and runs the driver
 * assistance on the same camera.
 */
class DashcamService : LifecycleService(), SensorEventListener {

  /**
   * Segment timer, mark refresh, burst stills and knocks all run on this main-looper handler,
   * which is also where camera and recording callbacks are delivered.
   */
  private val main = Handler(Looper.getMainLooper())

  // ends the current segment; the finalize event starts the next one
  private val rotate = Runnable { recording?.close() }

  // how much is dropped to get a bind: above 0 no still capture,
  // above 1 no marks, above 2 no preview while recording
  private var level = 0

  // false while it only watches the road
  private var recordOn = false
  /**
   * Becomes true once a start passes its checks and false in fail, finish and stopAll;
   * stopRecording leaves it true only when watching will resume, and the tick keeps reposting only
   * while it is true.
   */
  private var running = false

  /**
   * Assigned from effectiveSettings before any bind or segment, and read again when a watch turns
   * into a recording.
   */
  private lateinit var settings: DashcamSettings
  /**
   * Null when assistance is off or could not be built; bind adds an analysis use case only when it
   * is set.
   */
  private var assistant: Assistant? = null
  /**
   * Latest GPS reading from the listener, used for marks and incident context when no drive
   * position is available.
   */
  private var lastLocation: Location? = null
  /**
   * Non-null only while updates are registered, which keeps startLocation from registering twice.
   */
  private var locations: LocationManager? = null
  /**
   * Whether segments carry sound; it also decides whether the foreground type declares the
   * microphone.
   */
  private var audio = false

  /**
   * Set by lockNow and cleared after each save; save locks a segment only if lockEventAt is not
   * earlier than that segment's start.
   */
  private var lockCurrent = false
  private var lockReason: String? = null
  private var lockEventAt = 0L

  /**
   * Created on first need by makeEffect and kept for later overlays; it is quit in onDestroy.
   */
  private var overlayThread: HandlerThread? = null

  /**
   * Result of the last successful bind, which meterRoad uses for exposure.
   */
  private var camera: Camera? = null
  /**
   * Null until the provider future resolves; bind does nothing while it is null.
   */
  private var provider: ProcessCameraProvider? = null

  // kept across rebinds so the old one can be closed
  private var effect: OverlayEffect? = null

  private var preview: Preview? = null
  /**
   * Non-null from pending.start until the Finalize event clears it.
   */
  private var recording: Recording? = null

  /**
   * Rebuilt with a fresh Recorder on every bind; startSegment dereferences it with !!, so a bind
   * must run first.
   */
  private var video: VideoCapture<Recorder>? = null
  /**
   * Null unless recording at level 0, so takePicture and incidentStill report null otherwise.
   */
  private var photo: ImageCapture? = null
  private var currentStarted = 0L
  /**
   * Written on the main thread by tick and read on the overlay thread by drawMarks; the list is
   * replaced whole rather than changed in place.
   */
  private var marksLines: List<String> = emptyList()

  private var impact: ImpactDetector? = null

  /**
   * Non-null while the accelerometer listener is registered, which is how startSensor avoids
   * registering twice.
   */
  private var sensors: SensorManager? = null
  private var current: File? = null

  /**
   * Stills requested but not yet saved or failed, so numbers given out in quick succession do not
   * collide.
   */
  private var pendingStills = 0

  /**
   * Taken from EarnSessionHub.cleanVideo by effectiveSettings; when set, save hands each finished
   * segment to EarnSessionHub.
   */
  private var clean = false
  /**
   * Set by stopRecording and reset on a fresh start.
   */
  private var stopping = false

  // asked to record before the camera provider arrived
  private var recordWhenReady = false

  companion object {
    private const val TAG = "Dashcam"
    private const val CHANNEL = "dashcam"
    private const val NOTIFICATION_ID = 42

    const val ACTION_STOP = "my.jalvotix.dashcam.STOP"
    const val ACTION_WATCH = "my.jalvotix.dashcam.WATCH"
    const val ACTION_PREVIEW = "my.jalvotix.dashcam.PREVIEW"
    const val ACTION_UNWATCH = "my.jalvotix.dashcam.UNWATCH"
    const val ACTION_CALIBRATED = "my.jalvotix.dashcam.CALIBRATED"

    /**
     * Set in onCreate and cleared in onDestroy; volatile so callers on other threads see the
     * current service.
     */
    @Volatile internal var instance: DashcamService? = null
      private set

    fun getInstance(): DashcamService? = instance

    // notification texts in the user's language
    @Volatile var texts: Map<String, String> = emptyMap()

    /**
     * An intent without an action is a request to record.
     */
    fun start(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, DashcamService::class.java))
    }

    fun watch(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, DashcamService::class.java).setAction(ACTION_WATCH))
    }

    fun preview(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, DashcamService::class.java).setAction(ACTION_PREVIEW))
    }

    /**
     * Does nothing when no service exists, so an unwatch never creates one.
     */
    fun unwatch(context: Context) {
      if (getInstance() == null) return
      context.startService(Intent(context, DashcamService::class.java).setAction(ACTION_UNWATCH))
    }

    fun calibrated(context: Context) {
      if (getInstance() == null) return
      context.startService(Intent(context, DashcamService::class.java).setAction(ACTION_CALIBRATED))
    }

    /**
     * Works on the live instance directly rather than sending an intent.
     */
    fun stop(context: Context) {
      getInstance()?.stopRecording()
    }
  }

  /**
   * Registers driveEnd so that a watch ends when the drive ends.
   */
  override fun onCreate() {
    super.onCreate()
    instance = this
    DriveHub.add(driveEnd)
  }

  /**
   * The listener is removed first so a drive ending during teardown cannot post a second finish.
   */
  override fun onDestroy() {
    DriveHub.remove(driveEnd)
    if (running) stopAll()
    stopAssistant()
    overlayThread?.quitSafely()
    instance = null
    super.onDestroy()
  }

  /**
   * Calibrated, unwatch and stop are handled first and return at once; watch, preview and a bare
   * intent either start the service or, if it is already watching, switch it to recording.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    if (intent?.action == ACTION_CALIBRATED) {
      assistant?.calibrationChanged()
      return START_NOT_STICKY
    }
    if (intent?.action == ACTION_UNWATCH) {
      // An unwatch ends a watch only; a recording keeps going.
      if (running && !recordOn) finish()
      return START_NOT_STICKY
    }
    // Sent by the notification's stop button.
    if (intent?.action == ACTION_STOP) {
      stopAll()
      return START_NOT_STICKY
    }

    val preview = intent?.action == ACTION_PREVIEW
    // A preview request does not change a service that is already running in either mode.
    if (preview && running) return START_NOT_STICKY

    // A preview is treated as a watch, except that it may run without assistance.
    val watch = intent?.action == ACTION_WATCH || preview

    if (!running) {
      settings = effectiveSettings()
      val adas = DashcamHub.adasSettings(this)
      // Watching never captures sound, and recording does so only with the setting on and the
      // permission granted.
      audio = watch.not() && settings.audio
        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
      // startForeground has to follow startForegroundService promptly, so it runs before any check
      // that may end the service.
      try {
        createChannel()
        var types = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
          if (audio) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // Set before notification() is built so the notification shows the mode being started.
        recordOn = watch.not()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), types)
      } catch (e: RuntimeException) {
        // the system refused the foreground start
        recordOn = false
        // Only a refused recording reports a problem; a refused watch ends silently.
        DashcamHub.update {
          it.copy(
            recording = false,
            watching = false,
            problem = if (watch.not()) "app.dash.problem.background" else null
          )
        }
        stopSelf()
        return START_NOT_STICKY
      }
      // A plain watch with assistance off ends at once, after the foreground start has already
      // been satisfied.
      if (watch && !preview && !adas.enabled) {
        finish()
        return START_NOT_STICKY
      }
      // Two segments' worth of free space is required; with 100 MB segments, 150 MB free refuses
      // the start.
      if (!watch && freeBytes() < Dashcam.segmentBytes(settings) * 2) return fail("app.dash.problem.space")
      // A true result from DashcamHub.recycle refuses the start with the lockedFull problem.
      if (!watch && DashcamHub.recycle(this, settings)) return fail("app.dash.problem.lockedFull")
      running = true
      stopping = false
      startAssistant(adas)
      // If the assistant could not be built, a plain watch has nothing left to do.
      if (watch && !preview && assistant == null) {
        finish()
        return START_NOT_STICKY
      }
      val record = watch.not()
      // The provider arrives asynchronously on the main executor; only then can the camera be
      // bound.
      val future = ProcessCameraProvider.getInstance(this)
      future.addListener({
        try {
          provider = future.get()
          bind(audio)
          startLocation()
          // A record request that arrived during the wait is taken here and cleared, so it is
          // acted on once.
          val ready = recordWhenReady
          recordWhenReady = false
          // On a fresh recording start, bind already ran with recordOn true, so no rebind is
          // needed.
          if (record) {
            beginRecording(false)
          } else if (ready) {
            beginRecording(true)
          } else {
            DashcamHub.update { it.copy(recording = false, watching = true, problem = null, notice = null) }
          }
        } catch (e: Exception) {
          Log.w(TAG, "camera", e)
          fail("app.dash.problem.camera")
        }
      }, ContextCompat.getMainExecutor(this))
    } else if (!watch && recordOn.not()) {
      if (provider == null) {
        // The provider listener picks this flag up and starts recording once the camera is ready.
        recordWhenReady = true
        return START_NOT_STICKY
      }
      beginRecording(true)
    }
    // No path asks the system to restart the service after it is killed.
    return START_NOT_STICKY
  }

  /**
   * With rebind false, onStartCommand has already checked space and bound with recordOn true; with
   * rebind true a running watch is turned into a recording by redoing those checks, declaring the
   * microphone and rebinding with video.
   */
  private fun beginRecording(rebind: Boolean) {
    if (rebind) {
      settings = effectiveSettings()
      // Unlike fail, these checks only publish the problem, so the watch keeps running.
      if (freeBytes() < Dashcam.segmentBytes(settings) * 2) {
        DashcamHub.update { it.copy(problem = "app.dash.problem.space") }
        return
      }
      if (DashcamHub.recycle(this, settings)) {
        DashcamHub.update { it.copy(problem = "app.dash.problem.lockedFull") }
        return
      }
      // Set before bind so that the bind includes video, stills and the overlay.
      recordOn = true
      audio = settings.audio
        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
      // the running service has to declare the microphone before it records
      if (audio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // If the microphone cannot be declared, recording goes on without sound.
        try {
          ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          )
        } catch (e: Exception) {
          Log.w(TAG, "the microphone could not be added to the running service", e)
          audio = false
        }
      }
      try {
        bind(audio)
      } catch (e: Exception) {
        Log.w(TAG, "camera", e)
        fail("app.dash.problem.camera")
        return
      }
      // Refreshes the notification so it shows the recording texts.
      getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    }
    recordOn = true
    DashcamHub.update {
      it.copy(
        recording = true,
        watching = false,
        startedMs = System.currentTimeMillis(),
        problem = null,
        notice = null
      )
    }
    startSensor()
    // Removing first keeps a single tick chain even when recording begins more than once.
    main.removeCallbacks(tick)
    main.post(tick)
    startSegment(audio)
  }

  /**
   * Returns START_NOT_STICKY so onStartCommand can return its result directly; after the close,
   * the Finalize event still saves the partial segment.
   */
  private fun fail(problem: String): Int {
    Log.w(TAG, "stopped: $problem")
    running = false
    recordOn = false
    try { recording?.close() } catch (e: Exception) {}
    DashcamHub.update { it.copy(recording = false, watching = false, problem = problem) }
    finish()
    return START_NOT_STICKY
  }

  /**
   * Also refreshes clean as a side effect, so the earn session state is read again on every call.
   */
  private fun effectiveSettings(): DashcamSettings {
    val stored = DashcamHub.settings(this)
    clean = EarnSessionHub.cleanVideo()
    // clean video carries no sound and no marks
    return if (clean) {
      stored.copy(audio = false, markTime = false, markGps = false, markSpeed = false)
    } else {
      stored
    }
  }

  /**
   * If free space cannot be read, the space checks pass.
   */
  private fun freeBytes(): Long = try {
    StatFs(filesDir.absolutePath).availableBytes
  } catch (e: Exception) {
    Long.MAX_VALUE
  }

  /**
   * A photo is taken only while recording with stills bound; otherwise done gets null at once, and
   * a failed capture deletes its file before reporting null.
   */
  fun takePicture(done: (String?) -> Unit) {
    val shot = photo
    if (recordOn && shot != null) {
      val target = File(DashcamHub.photos(this), "photo-${System.currentTimeMillis()}.jpg")
      shot.takePicture(
        ImageCapture.OutputFileOptions.Builder(target).build(),
        ContextCompat.getMainExecutor(this),
        object : ImageCapture.OnImageSavedCallback {
          override fun onCaptureStarted() {}

          override fun onPostviewBitmapAvailable(bitmap: Bitmap) {}

          override fun onCaptureProcessProgressed(progress: Int) {}

          override fun onImageSaved(r: ImageCapture.OutputFileResults) = done.invoke(target.absolutePath)

          override fun onError(e: ImageCaptureException) {
            target.delete()
            done.invoke(null)
          }
        }
      )
    } else {
      done.invoke(null)
    }
  }

  /**
   * Moves from recording to watching within the same service: the sensor and tick stop, the
   * foreground type drops the microphone, and the rebind runs without video because recordOn is
   * already false.
   */
  private fun toWatching() {
    main.removeCallbacks(tick)
    stopSensor()
    if (audio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
      } catch (e: Exception) {
        Log.w(TAG, "service type", e)
      }
    }
    audio = false
    try {
      bind(false)
    } catch (e: Exception) {
      // If the camera will not bind in watch mode, the whole service ends.
      return finish()
    }
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    DashcamHub.update { it.copy(recording = false, watching = true, problem = null, notice = null) }
  }

  /**
   * A service that is not recording ends completely; otherwise resumes decides whether watching
   * continues after the recording.
   */
  fun stopRecording() {
    if (recordOn.not()) return finish()
    val adas = DashcamHub.adasSettings(this)
    // keep watching the road while a drive runs and assistance is wanted
    val resumes = assistant != null && adas.enabled && adas.whileDriving
      && DriveHub.mode != DriveHub.Mode.NONE
    recordOn = false
    if (!resumes) running = false
    stopping = true
    // The segment timer is dropped because the recording is closed here and must not be rotated.
    main.removeCallbacks(rotate)
    // With a recording open, its Finalize event later calls toWatching if running is still true,
    // or finish if it is not.
    recording?.let { it.close(); return }
    if (resumes) return toWatching()
    finish()
  }

  /**
   * Marks the open segment for locking when it is saved and tells the UI.
   */
  fun lockNow(reason: String) {
    lockCurrent = true
    lockReason = reason
    lockEventAt = System.currentTimeMillis()
    // an impact also locks the segments already written around it
    if (reason == "impact") {
      // DashcamHub holds the segments already written; impactSegments picks the ones to lock from
      // them using the event time.
      val locked = Dashcam.impactSegments(DashcamHub.segments(this), lockEventAt)
      if (locked.isNotEmpty()) DashcamHub.setLocked(this, locked, true, "impact", lockEventAt)
    }
    DashcamHub.update {
      it.copy(
        notice = if (reason == "impact") "app.dash.notice.impact" else "app.dash.notice.locked",
        lockedNow = true
      )
    }
  }

  /**
   * While assistance stays on, only the settings are swapped, with a rebind when platesEvidence
   * changes; turned off during a watch it ends the service, and turned off during a recording it
   * drops the assistant and rebinds without analysis.
   */
  fun adasChanged(adas: AdasSettings) {
    val current = assistant
    if (current != null && adas.enabled) {
      // the analysis resolution depends on plates evidence
      val resolutionChanged = current.settings.platesEvidence != adas.platesEvidence
      current.settings = adas
      if (resolutionChanged) {
        try {
          bind(audio)
        } catch (e: Exception) {
          Log.w(TAG, "rebind", e)
        }
      }
    } else if (current != null && recordOn.not()) {
      finish()
    } else if (current != null) {
      stopAssistant()
      try {
        bind(audio)
      } catch (e: Exception) {}
    }
  }

  /**
   * Null when no assistant is running.
   */
  fun detectorHardware() = assistant?.hardware()

  /**
   * The open incident, when it started and how many burst stills remain.
   */
  private var incidentId: String? = null
  private var incidentStartedMs = 0L
  private var incidentLeft = 0

  /**
   * Opens an incident with metadata and the current place, locks the segment and starts a burst of
   * stills when recording with still capture bound.
   */
  fun startIncident(reason: String): String {
    val now = System.currentTimeMillis()
    // an incident started within the last minute is reused
    incidentId?.let { current ->
      if (now - incidentStartedMs < 60_000) {
        return current
      }
    }
    val id = Evidence.newId(now)
    val withPhotos = recordOn && photo != null
    Incidents.writeMeta(this, IncidentMeta(id, now, reason, withPhotos))
    Incidents.saveContext(this, id, placeNow())
    incidentId = id
    incidentStartedMs = now
    // An impact has already been locked by onKnock, so only other reasons lock here.
    if (reason != "impact") lockNow("hand")
    incidentLeft = if (withPhotos) Evidence.BURST else 0
    // The first burst still is taken right away and the rest follow from incidentTick.
    main.removeCallbacks(incidentTick)
    if (incidentLeft > 0) main.post(incidentTick)
    DashcamHub.incidentChanged(id, reason == "impact")
    return id
  }

  fun livePlates(): List<PlateSeen> = assistant?.recentPlates() ?: emptyList()

  /**
   * The drive's position is used while a drive runs; otherwise the last GPS reading, then the last
   * known GPS location when permitted; with none of them the context is empty.
   */
  private fun placeNow(): PackContext {
    // the drive's own position is preferred while a drive runs
    val fix = if (DriveHub.mode != DriveHub.Mode.NONE) DriveHub.last else null
    if (fix != null) return PackContext(
      lat = fix.lat, lon = fix.lon, speedKmh = fix.speedKmh, headingDeg = fix.heading
    )
    val last = lastLocation ?: try {
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
      ) null
      else {
        getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      }
    } catch (e: Exception) {
      null
    }
    // Speeds arrive in m/s, so 10 m/s is stored as 36 km/h.
    return if (last == null) PackContext()
    else PackContext(
      lat = last.latitude,
      lon = last.longitude,
      accuracyM = if (last.hasAccuracy()) last.accuracy.toDouble() else null,
      speedKmh = if (last.hasSpeed()) last.speed * 3.6 else null,
      headingDeg = if (last.hasBearing()) last.bearing.toDouble() else null
    )
  }

  /**
   * Follows the same path as a real impact, without the sensor.
   */
  fun testKnock() {
    main.post(onKnock)
  }

  /**
   * Stops the burst; the next startIncident opens a new incident.
   */
  fun endIncident() {
    incidentId = null
    incidentLeft = 0
    main.removeCallbacks(incidentTick)
  }

  private val driveEnd = object : DriveHub.Listener {
    override fun onEnd() {
      // The instance check keeps a listener from an older service from ending a newer one.
      main.post {
        // only a watch ends with the drive, a recording is stopped by the user
        if (running && recordOn.not() && getInstance() == this@DashcamService) finish()
      }
    }
  }

  /**
   * Full teardown: incident, timers, sensor, location and camera; the overlay effect is closed
   * only after every use case has been unbound.
   */
  private fun finish() {
    endIncident()
    recordWhenReady = false
    running = false
    recordOn = false
    main.removeCallbacks(tick)
    stopSensor()
    stopLocation()
    try { provider?.unbindAll() } catch (e: Exception) {}
    effect?.close()
    effect = null
    stopAssistant()
    DashcamHub.update { it.copy(recording = false, watching = false) }
    // Removing the notification before stopSelf leaves nothing on screen after the service ends.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  fun testWarning(a: AdasAlert) {
    assistant?.warn(a)
  }

  /**
   * During a watch, preview is bound only while DashcamHub.uiVisible is true, so a rebind adds or
   * drops it; a recording keeps its preview regardless.
   */
  fun uiVisibilityChanged(visible: Boolean) {
    if (running && recordOn.not() && assistant != null) {
      try {
        bind(audio)
      } catch (e: Exception) {
        Log.w(TAG, "rebind", e)
      }
    }
  }

  /**
   * Saves a numbered still into the open incident and adds it to the incident metadata; done
   * receives the new still count, or null when nothing could be taken.
   */
  fun incidentStill(done: ((Int?) -> Unit)?) {
    val id = incidentId
    val shot = photo
    if (id == null || shot == null || recordOn.not()) {
      done?.invoke(null)
      return
    }
    val dir = Incidents.incidentDir(this, id)
    dir.mkdirs()
    // stills still being saved count toward the next number
    val n = (Incidents.readMeta(this, id)?.stills?.size ?: 0) + 1 + pendingStills
    pendingStills += 1
    val target = File(dir, Evidence.stillName(n))
    val at = System.currentTimeMillis()
    shot.takePicture(
      ImageCapture.OutputFileOptions.Builder(target).build(),
      ContextCompat.getMainExecutor(this),
      object : ImageCapture.OnImageSavedCallback {
        override fun onCaptureStarted() {}

        override fun onPostviewBitmapAvailable(bitmap: Bitmap) {}

        override fun onCaptureProcessProgressed(progress: Int) {}

        override fun onImageSaved(r: ImageCapture.OutputFileResults) {
          pendingStills -= 1
          // Only the bounds are decoded, to record width and height without loading pixels.
          val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(target.absolutePath, o)
          val meta = Incidents.readMeta(this@DashcamService, id)
          if (meta != null) {
            // The new still is placed at the front of the list.
            val updated = meta.copy(
              stills = listOf(Still(target.name, at, o.outWidth, o.outHeight)) + meta.stills
            )
            Incidents.writeMeta(this@DashcamService, updated)
            DashcamHub.incidentChanged(id, false)
            done?.invoke(updated.stills.size)
          }
        }

        override fun onError(e: ImageCaptureException) {
          // The pending count falls on both outcomes, so numbering stays in step.
          pendingStills -= 1
          target.delete()
          done?.invoke(null)
        }
      }
    )
  }

  /**
   * Takes one burst still per run until the burst is used up, the incident ends or recording
   * stops; with a burst of 3, the stills come at 0, BURST_EVERY_MS and twice that.
   */
  private val incidentTick = object : Runnable {
    override fun run() {
      if (incidentId == null || incidentLeft <= 0 || recordOn.not()) return
      incidentLeft--
      incidentStill(null)
      if (incidentLeft > 0) main.postDelayed(this, Evidence.BURST_EVERY_MS)
    }
  }

  /**
   * Also hands the phone's speed to the assistant in km/h, or null when the reading carries no
   * speed.
   */
  private val locationListener = LocationListener {
    lastLocation = it
    assistant?.phoneSpeedKmh = if (it.hasSpeed()) it.speed * 3.6 else null
  }

  /**
   * Builds the assistant's analysis use case, aiming at 1920x1080 when plates evidence is on and
   * at 1024x768 otherwise, with a slower frame rate while watching.
   */
  private fun analysis(a: Assistant): ImageAnalysis {
    val builder = ImageAnalysis.Builder()
    if (recordOn.not()) watchRate(builder)
    val selector = ResolutionSelector.Builder()
      .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
      .setResolutionStrategy(ResolutionStrategy(
        if (a.settings.platesEvidence) Size(1920, 1080) else Size(1024, 768),
        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
      .setResolutionFilter(if (!a.settings.platesEvidence) { sizes: List<Size>, _: Int ->
        // the size closest to 1024x768 in pixel count comes first
        val sorted = sizes.sortedBy { abs(it.width * it.height - 1024 * 768) }
        Log.i(TAG, "analysis sizes $sizes, using ${sorted.firstOrNull()}")
        sorted
      } else null)
      .build()
    val analysis = builder
      .setResolutionSelector(selector)
      .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
      .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
      .build()
    // Analysis runs on the assistant's own executor, off the main thread.
    analysis.setAnalyzer(a.executor, a)
    return analysis
  }

  /**
   * Binds video, still capture, preview, analysis and the marks overlay,
   * dropping use cases level by level until the camera accepts the set.
   */
  private fun bind(includeAudio: Boolean) {
    // Before the provider arrives there is nothing to bind.
    val cameras = provider ?: return
    // An unknown resolution key falls back to 1280x720.
    val resolution = Dashcam.RESOLUTIONS[settings.resolution] ?: (1280 to 720)
    val height = resolution.second
    // A height of 1440 gives FHD, 900 gives HD and 480 gives SD.
    val quality = when {
      height >= 1080 -> Quality.FHD
      height >= 720 -> Quality.HD
      else -> Quality.SD
    }
    val qualitySelector = QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))
    val target = Dashcam.bitrate(settings.resolution, settings.quality, settings.fps)
    val recorder = Recorder.Builder()
      .setQualitySelector(qualitySelector)
      .setTargetVideoEncodingBitRate(target)
      .build()
    // At 30 fps the range is 24 to 30; at 20 fps the floor stays at 15.
    val floor = max(15, settings.fps - 6)
    video = VideoCapture.Builder(recorder).setTargetFrameRate(Range(floor, settings.fps)).build()

    val helper = assistant
    var lastFailure: Exception? = null
    // With an assistant, levels are tried with analysis first and then again without it; without
    // an assistant there is only one pass.
    for (withAnalysis in if (helper != null) listOf(true, false) else listOf(false)) {
      var tried = level
      // Level 0 binds everything, 1 drops stills, 2 also drops the overlay, and 3 also drops the
      // preview while recording; attempts begin at the current level.
      while (tried < 4) {
        var overlay: OverlayEffect? = null
        try {
          // Each attempt starts from an empty camera so leftovers of a failed attempt are not
          // kept.
          cameras.unbindAll()

          val group = UseCaseGroup.Builder()
          if (recordOn) group.addUseCase(video!!)

          val photos = if (recordOn && tried == 0) {
            ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
          } else null
          if (photos != null) group.addUseCase(photos)

          // While recording, preview stays up to level 2; while watching, it is bound only when
          // the UI is visible.
          val preview = if (if (recordOn) tried <= 2 else DashcamHub.uiVisible) {
            val previewBuilder = Preview.Builder()
            if (recordOn.not()) watchRate(previewBuilder)
            previewBuilder.build().also { it.setSurfaceProvider(ContextCompat.getMainExecutor(this), DashcamPreview.provider) }
          } else null
          if (preview != null) group.addUseCase(preview)

          val analyzer = if (withAnalysis && helper != null) analysis(helper) else null
          if (analyzer != null) group.addUseCase(analyzer)

          // The overlay is used only while recording, up to level 1, and when at least one mark is
          // on; makeEffect may still return null.
          overlay = if (recordOn && tried <= 1) {
            if (settings.markTime || settings.markGps || settings.markSpeed) makeEffect() else null
          } else null
          if (overlay != null) group.addEffect(overlay)

          camera = cameras.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, group.build())
          this.photo = photos
          this.preview = preview

          // The old effect is closed only after the new set is bound; an effect that is reused is
          // kept open.
          val previous = effect
          if (previous != null && previous !== overlay) previous.close()
          effect = overlay
          // Kept for later binds, so a level once reached is not retried lower during this
          // service's life.
          level = tried
          // When the assistant had to be left out, the UI is told that assistance failed.
          if (helper != null && analyzer == null) {
            DashcamHub.update { it.copy(adas = false, adasProblem = "app.adas.failed") }
          }
          // The camera object changed, so exposure metering has to be set again.
          meterRoad()
          return
        } catch (e: Exception) {
          // An overlay built for this failed attempt is closed; one already bound is kept.
          if (overlay !== effect) overlay?.close()
          lastFailure = e
          tried++
        }
      }
    }
    // Only after every level of every pass fails does the caller see the last error.
    throw lastFailure ?: IllegalStateException("camera")
  }

  /**
   * Space and recycling are checked before every segment, not only the first, and either failure
   * stops the service.
   */
  private fun startSegment(audio: Boolean) {
    if (recordOn.not()) return
    if (DashcamHub.recycle(this, settings)) {
      fail("app.dash.problem.lockedFull")
      return
    }
    if (freeBytes() < Dashcam.segmentBytes(settings) * 2) {
      fail("app.dash.problem.space")
      return
    }
    currentStarted = System.currentTimeMillis()
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = currentStarted
    // Calendar months start at 0, hence the +1.
    val id = Dashcam.fileName(
      calendar.get(Calendar.YEAR),
      calendar.get(Calendar.MONTH) + 1,
      calendar.get(Calendar.DAY_OF_MONTH),
      calendar.get(Calendar.HOUR_OF_DAY),
      calendar.get(Calendar.MINUTE),
      calendar.get(Calendar.SECOND)
    ).removeSuffix(".mp4")
    val file = DashcamHub.videoFile(this, id)
    current = file
    val started = currentStarted
    val pending = video!!.output.prepareRecording(this, FileOutputOptions.Builder(file).build())
    // Throws SecurityException without the RECORD_AUDIO permission.
    if (audio) pending.withAudioEnabled()
    // A new segment starts unlocked in the UI.
    DashcamHub.update { it.copy(segmentStartedMs = started, lockedNow = false) }
    // Recording events are delivered on the main executor and handled by onSegmentEvent.
    recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
      onSegmentEvent(file, id, started, audio, event)
    }
    // For 60-second segments the timer closes the recording after 60,000 ms.
    main.postDelayed(rotate, settings.segmentSeconds * 1000L)
  }

  /**
   * Acts on the Finalize event: it retries a segment that failed early, saves what was written,
   * and then records the next segment, returns to watching or finishes.
   */
  private fun onSegmentEvent(file: File, id: String, startedMs: Long, audio: Boolean, event: VideoRecordEvent) {
    if (event !is VideoRecordEvent.Finalize) return
    main.removeCallbacks(rotate)
    recording = null
    // Hitting the duration limit counts as a normal end.
    val ok = event.error == VideoRecordEvent.Finalize.ERROR_NONE ||
      event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
    // Whole seconds, truncated, so 4.9 s gives 4.
    val seconds = event.recordingStats.recordedDurationNanos / 1_000_000_000L
    // a segment that failed early is retried with less bound to the camera
    if (!ok && recordOn && seconds < 5L) {
      if (level < 3) {
        level += 1
        file.delete()
        main.post {
          try {
            bind(audio)
            startSegment(audio)
          } catch (e: Exception) {
            fail("app.dash.problem.camera")
          }
        }
        return
      }
    }
    if (file.isFile && file.length() > 0L) {
      // A non-empty file is saved even after an error, with at least 1 second of duration.
      save(file, id, startedMs, max(1L, seconds).toInt())
    }
    if (!ok && recordOn) {
      fail("app.dash.problem.camera")
      return
    }
    // After a normal rotation the next segment follows at once.
    if (recordOn) {
      startSegment(audio)
      return
    }
    if (running) {
      toWatching()
      return
    }
    finish()
  }

  /**
   * Records the segment, possibly locked, passes it on to the earn session for clean video, and
   * writes a thumbnail on a background thread.
   */
  private fun save(file: File, id: String, startedMs: Long, durationS: Int) {
    // Segment started 10:00:00 with a lock at 10:00:30 is locked; the flag is then cleared, so the
    // next segment starts unlocked.
    val locked = lockCurrent && lockEventAt >= startedMs
    DashcamHub.addSegment(
      this,
      Segment(
        id,
        startedMs,
        durationS,
        file.length(),
        locked,
        if (locked) lockReason else null,
        if (locked) lockEventAt else null
      )
    )
    if (clean) EarnSessionHub.onSegment(file, startedMs, durationS)
    lockCurrent = false
    Thread {
      try {
        // a frame from the middle of the segment as its thumbnail
        val retriever = MediaMetadataRetriever()
        val frame = try {
          retriever.setDataSource(file.absolutePath)
          // getFrameAtTime takes microseconds, so a 60 s segment gives 30,000,000, its midpoint.
          retriever.getFrameAtTime(durationS * 500_000L)
        } finally {
          retriever.release()
        }
        if (frame != null) {
          FileOutputStream(DashcamHub.thumbFile(this, id)).use {
            // JPEG at quality 70.
            frame.compress(Bitmap.CompressFormat.JPEG, 70, it)
          }
        }
        DashcamHub.segmentsChanged()
      } catch (e: Exception) {}
    }.start()
  }

  private fun startSensor() {
    // Runs only when impact detection is enabled, and once per registration.
    if (settings.impact && sensors == null) {
      impact = ImpactDetector(settings.impactG)
      sensors = getSystemService(SensorManager::class.java)
      sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
        sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
      }
    }
  }

  private fun stopSensor() {
    // The detector object is kept, but without a registration it receives no events.
    sensors?.unregisterListener(this)
    sensors = null
  }

  override fun onSensorChanged(event: SensorEvent) {
    val detector = impact ?: return
    // Sensor timestamps are in nanoseconds and are divided to milliseconds; a non-null result
    // means an impact, whose g value is logged.
    detector.feed(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(), event.timestamp / 1_000_000)?.let {
      Log.i(TAG, "impact ${it}g")
      main.post(onKnock)
    }
  }

  /**
   * An impact always locks; an incident follows only when incidentAuto is set.
   */
  private val onKnock = Runnable {
    lockNow("impact")
    if (settings.incidentAuto) startIncident("impact")
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

  // a lower frame rate while only watching
  private fun watchRate(component: Any?) {
    // Watching runs at 10 to 15 fps; preview sets it on the builder, analysis through a Camera2
    // auto-exposure request option, and a failure is only logged.
    val range = Range(10, 15)
    try {
      when (component) {
        is Preview.Builder -> component.setTargetFrameRate(range)
        is ImageAnalysis.Builder -> Camera2Interop.Extender<ImageAnalysis>(component)
          .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        else -> {}
      }
    } catch (e: Throwable) {
      Log.w(TAG, "frame rate", e)
    }
  }

  /**
   * Unlike stopRecording, this never goes back to watching; an open recording is closed and its
   * Finalize event finishes the service.
   */
  fun stopAll() {
    running = false
    if (recordOn) {
      recordOn = false
      main.removeCallbacks(rotate)
      recording?.let { it.close(); return }
    }
    finish()
  }

  private fun createChannel() {
    val manager = getSystemService(NotificationManager::class.java)
    // The channel is created only when it does not exist yet.
    if (manager.getNotificationChannel(CHANNEL) == null) {
      manager.createNotificationChannel(NotificationChannel(CHANNEL, "Dashcam", NotificationManager.IMPORTANCE_LOW))
    }
  }

  /**
   * Builds the ongoing notification with texts matching recordOn, English fallbacks for missing
   * texts, a tap that opens MainActivity and a stop action that sends ACTION_STOP.
   */
  private fun notification(): Notification {
    val open = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Request code 1 differs from the activity intent's 0, so the two pending intents stay
    // separate.
    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, DashcamService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE
    )
    val builder = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setContentTitle(
        if (recordOn) texts["title"] ?: "Dashcam recording"
        else texts["watchTitle"] ?: "Driver assistance is watching the road"
      )
      .setContentText(
        if (recordOn) texts["text"] ?: "Recording stays on this phone."
        else texts["watchText"] ?: "Nothing is recorded."
      )
      // ongoing
      .setOngoing(true)
      .setContentIntent(open)
      .addAction(NotificationCompat.Action(0, texts["stop"] ?: "Stop", stop))
    return builder.build()
  }

  // refreshes the overlay text once a second
  private val tick = object : Runnable {
    override fun run() {
      // Marks are computed on the main thread and only read by the overlay thread.
      marksLines = marks()
      // The chain stops once the service is no longer running.
      if (running) main.postDelayed(this, 1_000)
    }
  }

  private fun onRotation(rotation: Int) {
    // meterRoad reads the assistant's current rotation itself.
    main.post { meterRoad() }
  }

  /**
   * The assistant is built only once; a failure leaves it null and is reported to the UI.
   */
  private fun startAssistant(adas: AdasSettings) {
    if (adas.enabled && assistant == null) {
      assistant = try {
        Assistant(this, adas).also { it.onRotation = ::onRotation }
      } catch (e: Throwable) {
        Log.w(TAG, "assistance", e)
        null
      }
      DashcamHub.update {
        it.copy(
          adas = assistant != null,
          adasProblem = if (assistant == null) "app.adas.failed" else null
        )
      }
    }
  }

  private fun startLocation() {
    // Location is needed for GPS or speed marks, or for the assistant; without fine location
    // permission nothing is registered.
    if ((settings.markGps || settings.markSpeed || assistant != null) && locations == null) {
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
      locations = getSystemService(LocationManager::class.java)
      locations?.let { manager ->
        try {
          // GPS updates every 1000 ms with no minimum distance, delivered on the main looper.
          manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000L,
            0f,
            locationListener,
            Looper.getMainLooper()
          )
        } catch (e: Exception) {}
      }
    }
  }

  private fun stopLocation() {
    locations?.removeUpdates(locationListener)
    locations = null
  }

  private fun stopAssistant() {
    assistant?.let {
      // The field is cleared before close, so code reached during close no longer sees the
      // assistant.
      assistant = null
      it.close()
      DashcamHub.update { state -> state.copy(adas = false, adasProblem = null) }
    }
  }

  fun refreshPreview() {
    try {
      // Reattaches the preview surface from DashcamPreview, for example when the view has been
      // recreated.
      preview?.setSurfaceProvider(ContextCompat.getMainExecutor(this), DashcamPreview.provider)
    } catch (e: Exception) {
      Log.w(TAG, "preview", e)
    }
  }

  private fun marks(): List<String> {
    // Local time in a fixed format with Locale.ROOT digits, for example 2024-05-01 08:30:05.
    val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
    val fix = DriveHub.last
    // Unlike placeNow, the drive's last position is used whenever it exists, not only during a
    // drive, with the speed from GPS converted from m/s.
    val gps = fix?.let { Triple(it.lat, it.lon, it.speedKmh) }
      ?: lastLocation?.let { Triple(it.latitude, it.longitude, if (it.hasSpeed()) it.speed * 3.6 else null) }
    return Dashcam.markLines(
      settings,
      stamp,
      gps?.first,
      gps?.second,
      gps?.third
    )
  }

  /**
   * Points auto exposure at the road, below the calibrated horizon,
   * in the orientation the assistant reports for its pictures.
   */
  private fun meterRoad() {
    val cam = camera ?: return
    val helper = assistant ?: return
    val rotation = helper.pictureRotation
    // A negative rotation means the assistant has not reported one yet.
    if (rotation < 0) return
    try {
      val calibration: CamCalibration = DashcamHub.calibration(this)
      // A horizon at 0.45 gives 0.65; one at 0.70 would give 0.90, which is clamped to 0.85.
      val y = (CamView.horizon(calibration, 4.0 / 3.0) + 0.2).coerceIn(0.55, 0.85)
      // The point is placed for an upright picture and then rotated into sensor space; at 90
      // degrees the road height y becomes the x coordinate.
      val (pointX, pointY) = when (rotation) {
        90 -> y to 0.5
        180 -> 0.5 to (1.0 - y)
        270 -> (1.0 - y) to 0.5
        else -> 0.5 to y
      }
      // A 1x1 factory takes normalised coordinates, and the metering area spans 0.35 of the frame.
      val meteringPoint = SurfaceOrientedMeteringPointFactory(1.0f, 1.0f).createPoint(pointX.toFloat(), pointY.toFloat(), 0.35f)
      // Only auto exposure is set, and it stays until the next metering action.
      val action = FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AE).disableAutoCancel().build()
      val future = cam.cameraControl.startFocusAndMetering(action)
      future.addListener({
        try {
          Log.i(TAG, "road metering " + if (future.get().isFocusSuccessful) "set" else "asked")
        } catch (e: Exception) {
          Log.w(TAG, "road metering", e)
        }
      }, ContextCompat.getMainExecutor(this))
    } catch (e: Throwable) {
      Log.w(TAG, "road metering", e)
    }
  }

  /**
   * Builds an overlay on the video output only, so marks are burned into recordings and not into
   * the preview; any failure returns null and bind goes on without marks.
   */
  private fun makeEffect(): OverlayEffect? = try {
    if (overlayThread == null) {
      overlayThread = HandlerThread("dashcam-marks").apply { start() }
    }
    val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }
    val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(120, 0, 0, 0) }
    val drawer = Handler(overlayThread!!.looper)
    // The error listener is empty, so overlay errors are not reported.
    val effect = OverlayEffect(CameraEffect.VIDEO_CAPTURE, 0, drawer) { }
    val install = Runnable { effect.setOnDrawListener { frame: Frame -> drawMarks(frame, white, shadow) } }
    // the draw listener is set on the overlay's own thread
    if (Thread.currentThread() == drawer.looper.thread) {
      install.run()
    } else {
      drawer.post(install)
    }
    effect
  } catch (e: Throwable) {
    null
  }

  /**
   * Clears the overlay each frame and draws the current marks in a rounded box at the bottom left
   * of the upright picture; returning true lets the frame through even with no marks.
   */
  private fun drawMarks(frame: Frame, text: Paint, box: Paint): Boolean {
    val canvas: Canvas = frame.overlayCanvas
    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
    val lines = marksLines
    if (lines.isEmpty()) return true
    val size = frame.size
    var width = size.width.toFloat()
    var height = size.height.toFloat()
    // Brings any rotation into 0 to 359, so -90 becomes 270.
    val rotation = (frame.rotationDegrees % 360 + 360) % 360
    // draw upright whatever the frame's rotation
    val matrix = Matrix()
    when (rotation) {
      90 -> {
        // At 90 degrees a drawing point (u, v) lands at (v, H - u) on the frame, and the drawing
        // space becomes H wide.
        matrix.setValues(floatArrayOf(0f, 1f, 0f, -1f, 0f, height, 0f, 0f, 1f))
        val swap = width
        width = height
        height = swap
      }
      // At 180 degrees (u, v) lands at (W - u, H - v).
      180 -> matrix.setValues(floatArrayOf(-1f, 0f, width, 0f, -1f, height, 0f, 0f, 1f))
      270 -> {
        // At 270 degrees (u, v) lands at (W - v, u), again with width and height swapped.
        matrix.setValues(floatArrayOf(0f, -1f, width, 1f, 0f, 0f, 0f, 0f, 1f))
        val swap = width
        width = height
        height = swap
      }
    }
    canvas.save()
    canvas.concat(matrix)
    // A 1920x1080 frame gives min(1920, 1728) × 0.034 ≈ 58.8; small frames stop at 14.
    val textSize = max(14f, min(width, 1.6f * height) * 0.034f)
    text.textSize = textSize
    val pad = 0.5f * textSize
    val lineHeight = 1.25f * textSize
    val margin = 0.8f * textSize
    val widest = lines.maxOf { text.measureText(it) }
    val boxHeight = 1.2f * pad + lines.size * lineHeight
    // The box sits one margin above the bottom and is sized to the widest line.
    val top = height - margin - boxHeight
    val corner = 0.4f * textSize
    canvas.drawRoundRect(RectF(margin, top, 2f * pad + widest + margin, boxHeight + top), corner, corner, box)
    // The first baseline is one text size plus a little padding below the top of the box.
    var baseline = 0.6f * pad + top + textSize
    for (line in lines) {
      canvas.drawText(line, margin + pad, baseline, text)
      baseline += lineHeight
    }
    // Restores the unrotated canvas for the next frame.
    canvas.restore()
    return true
  }
}
