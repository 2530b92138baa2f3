/*
 * Runs one earning session and the upload queue behind it for the whole process, with state kept
 * in the "earn_session" preferences. GPS fixes, dashcam pictures and segments, driver clips, trip
 * footage and bug reports each become UploadItems in one UploadQueue, which SessionController and
 * the shared policy classes judge. Entry points must call install (or runBackground, which loads
 * too) first; until then app is null and every public call returns early or returns an empty
 * value. Mutable state is guarded by this object's monitor; network sends run outside it,
 * serialised by the sending lock, and listeners are told afterwards through announce or
 * notifyUploads.
 */
package my.jalvotix.drive_earn.earn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.serialization.json.Json
import my.jalvotix.drive_earn.dashcam.DashcamHub
import my.jalvotix.drive_earn.dashcam.DashcamService
import my.jalvotix.drive_earn.engine.LocationSource
import my.jalvotix.shared.earn.BackgroundStep
import my.jalvotix.shared.earn.BackgroundUpload
import my.jalvotix.shared.earn.CaptureConfig
import my.jalvotix.shared.earn.ClipDecision
import my.jalvotix.shared.earn.ClipPolicy
import my.jalvotix.shared.earn.ClipSampler
import my.jalvotix.shared.earn.ClipWait
import my.jalvotix.shared.earn.DeviceState
import my.jalvotix.shared.earn.DriveView
import my.jalvotix.shared.earn.EndReport
import my.jalvotix.shared.earn.Fix
import my.jalvotix.shared.earn.GpsThinner
import my.jalvotix.shared.earn.Heat
import my.jalvotix.shared.earn.Input
import my.jalvotix.shared.earn.JobEnd
import my.jalvotix.shared.earn.MobileMeter
import my.jalvotix.shared.earn.ReadinessFacts
import my.jalvotix.shared.earn.Reasons
import my.jalvotix.shared.earn.SessionController
import my.jalvotix.shared.earn.SessionSnapshot
import my.jalvotix.shared.earn.SessionState
import my.jalvotix.shared.earn.SnapshotDecision
import my.jalvotix.shared.earn.SnapshotPolicy
import my.jalvotix.shared.earn.SnapshotReasons
import my.jalvotix.shared.earn.TurnDetector
import my.jalvotix.shared.earn.ImageMetrics
import my.jalvotix.shared.earn.StartResult
import my.jalvotix.shared.earn.UploadAccess
import my.jalvotix.shared.earn.UploadItem
import my.jalvotix.shared.earn.UploadKinds
import my.jalvotix.shared.earn.UploadQueue
import my.jalvotix.shared.earn.MIN_FREE_STORAGE_MB
import my.jalvotix.shared.earn.checkReadiness
import org.json.JSONArray
import org.json.JSONObject

/**
 * The earning session and its uploads for the whole process: the Dart calls through
 * [EarnSessionBridge], the dashcam's segments, the phone's location and the background upload worker
 * all land here. State is kept in preferences, so a process started by WorkManager alone picks up
 * where the app left off.
 */
object EarnSessionHub {

    /**
     * Receives full status after session or queue changes and counts alone after queue-only
     * changes; calls arrive on whichever thread made the change.
     */
    interface Listener {
        fun onStatus(status: Status)
        fun onUploads(counts: Counts)
    }

    /**
     * A read-only picture built by status(); state is the snake_case name from stateName, and the
     * running times and interruption reasons come from the controller.
     */
    class Status(
        val state: String,
        val sessionId: String?,
        val earning: Boolean,
        val startedMs: Long,
        val elapsedMs: Long,
        val gpsRunningMs: Long,
        val cameraRunningMs: Long,
        val interruptions: List<String>,
        val gpsPoints: Long,
        val snapshots: Long,
    )

    /**
     * Built by counts(); paused means items wait while no bearer token is available, and clipWait
     * is the key of the ClipWait judged for the first queued clip.
     */
    class Counts(
        val waiting: Long,
        val failed: Long,
        val waitingSessions: Long,
        val paused: Boolean,
        val wifiOnly: Boolean,
        val clipWait: String,
        val clipsWaiting: Long,
    )

    /** One listener: a newer bridge replaces the older one. */
    @Volatile
    var listener: Listener? = null

    /** A fix older than this counts as lost GPS. */
    private const val GPS_LOST_MS = 15_000L

    /**
     * Wall-clock time, shared with the controller, so every timestamp here is epoch milliseconds.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }
    // One upload at a time: EarnHttp keeps per-upload state, and both jobs may run together.
    private val sending = ReentrantLock()

    /**
     * Doubles as the installed flag: load assigns it only after every other field is read, so
     * guards on app see a fully loaded hub.
     */
    private var app: Context? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var controller: SessionController
    private var queue = UploadQueue()
    private var config = CaptureConfig()
    private var meter = MobileMeter()
    /**
     * The controller reads this through a supplier at call time, so start writes it before calling
     * controller.start.
     */
    private var nextId = ""
    /**
     * Null when no session exists; rebuilt at start and restored in load from the persisted
     * clipsKept and clipWindow.
     */
    private var sampler: ClipSampler? = null
    private var thinner = GpsThinner()
    /**
     * Thinned fixes waiting for the next gps file, cleared by flushGps after each write.
     */
    private val batch = mutableListOf<Fix>()
    /**
     * Time the current batch began; onFix compares it with config.batchEveryMs to decide when to
     * write.
     */
    private var batchStartMs = 0L
    /**
     * Time of the newest fix, compared with GPS_LOST_MS by checkInputs; start sets it to the start
     * time so a new session gets the full allowance.
     */
    private var lastFixMs = 0L
    private var turns = TurnDetector(config)
    /**
     * True from a picture request until onPicture's finally block, so at most one dashcam picture
     * is in flight.
     */
    private var picturing = false
    /**
     * lastTakenMs marks the latest request and drives the interval rule; lastKeptMs moves only
     * when a snapshot is queued, and lastHash is that kept image's hash.
     */
    private var lastTakenMs = 0L
    private var lastKeptMs = 0L
    private var lastHash: Long? = null
    /**
     * These three are persisted by save and reset at start; gpsSeq numbers gps files, the others
     * feed Status.
     */
    private var gpsSeq = 0
    private var gpsPoints = 0L
    private var snapshots = 0L

    /** The phone's location while a session runs. */
    private var location: LocationSource? = null

    /**
     * Used from start and from load when a restored session is still running.
     */
    private fun listen() {
        // Stops any previous source first so only one feeds onFix.
        location?.stop()
        // Requires app to be set; listen is only reached after load.
        val source = LocationSource(app!!).also { location = it }
        // Without the location permission no fix comes, and the GPS-lost rule interrupts the session.
        runCatching { source.start { onFix(Fix(clock(), it.lat, it.lon, it.speed, it.heading)) } }
    }

    /**
     * Planning right after loading lets a queue restored from preferences get its WorkManager
     * jobs.
     */
    fun install(context: Context) {
        load(context)
        plan()
    }

    /**
     * Synchronized and idempotent, so concurrent install and runBackground calls load once.
     */
    @Synchronized
    private fun load(context: Context) {
        if (app != null) return
        val c = context.applicationContext
        prefs = c.getSharedPreferences("earn_session", Context.MODE_PRIVATE)
        // An unreadable saved session becomes null here, and a fresh controller is used instead.
        val saved = prefs.getString("session", null)?.let { runCatching { SessionSnapshot.fromJson(it) }.getOrNull() }
        controller = if (saved != null) SessionController.restore(saved, clock, { nextId }) else SessionController(clock, { nextId })
        queue = UploadQueue.fromJson(prefs.getString("queue", null))
        config = CaptureConfig.parse(prefs.getString("config", null))
        thinner = GpsThinner(config.thinning)
        meter = MobileMeter(prefs.getLong("meterDay", 0), prefs.getLong("meterBytes", 0))
        gpsSeq = prefs.getInt("gpsSeq", 0)
        gpsPoints = prefs.getLong("gpsPoints", 0)
        snapshots = prefs.getLong("snapshots", 0)
        if (controller.sessionId != null) {
            // Window -1 is the default for a sampler that has not kept any window yet.
            sampler = ClipSampler(config.clips, controller.startedMs, prefs.getInt("clipsKept", 0), prefs.getInt("clipWindow", -1))
        }
        app = c
        // A session restored as Active or Interrupted resumes listening for fixes in the new
        // process.
        if (running()) listen()
        // Writes back what was loaded, including any normalisation by the parsers.
        save()
    }

    /**
     * Only these two states take fixes, clips and clean video; any other state is treated as not
     * running.
     */
    private fun running() = controller.state == SessionState.Active || controller.state == SessionState.Interrupted

    // ---- settings ----

    fun setAccess(url: String?, token: String?, deviceId: String) {
        if (app == null) return
        // Trailing slashes are trimmed so paths can be appended to the base url directly.
        prefs.edit().putString("url", url?.trimEnd('/')).putString("token", token).putString("deviceId", deviceId).apply()
        if (url != null && token != null) {
            // The config fetch is a network call, so it runs off the caller's thread; a null reply
            // keeps the current config.
            thread(name = "earn-config") {
                val text = EarnHttp.fetchConfig(url, token) ?: return@thread
                synchronized(this) {
                    config = CaptureConfig.parse(text)
                    // The thinner depends on config.thinning, so it is rebuilt with each new
                    // config.
                    thinner = GpsThinner(config.thinning)
                    prefs.edit().putString("config", config.toJson()).apply()
                }
                // A new config can change picturesWifiOnly and clipsOnMobile, which decide the
                // jobs, so planning runs again.
                plan()
            }
        }
        // Planned immediately as well, since new access alone may make waiting items sendable.
        plan()
        notifyUploads()
    }

    fun setUploadAccess(token: String?, expiresMs: Long) {
        if (app == null) return
        // The expiry feeds bearer, which passes null for an expiry of 0 or less.
        prefs.edit().putString("uploadToken", token).putLong("uploadExpiresMs", expiresMs).apply()
        plan()
        notifyUploads()
    }

    @Synchronized
    fun setView(camera: Boolean) {
        if (app == null) return
        // Saved at once so a restart restores the chosen view.
        controller.setView(if (camera) DriveView.Camera else DriveView.Map)
        save()
    }

    fun setWifiOnly(on: Boolean) {
        if (app == null) return
        // Feeds picturesWifiOnly, which both plan and the upload filter read.
        prefs.edit().putBoolean("wifiOnly", on).apply()
        plan()
        notifyUploads()
    }

    fun setHeatLimit(limitC: Int) {
        if (app == null) return
        // Stored as Heat.clean returns it; overheated reads it back with Heat.DEFAULT when unset.
        prefs.edit().putInt("heatLimit", Heat.clean(limitC)).apply()
    }

    // ---- the session ----

    fun blockers(earning: Boolean, signedIn: Boolean, consentAccepted: Boolean): List<String> {
        // Before install no blockers are reported.
        val c = app ?: return emptyList()
        return checkReadiness(earning, facts(c, signedIn, consentAccepted)).blockers
    }

    fun start(sessionId: String, signedIn: Boolean, consentAccepted: Boolean): StartResult {
        // Busy is also the answer before install.
        val c = app ?: return StartResult.Busy
        // Platform facts are gathered before taking the lock, so slow system calls don't hold it.
        val facts = facts(c, signedIn, consentAccepted)
        val result = synchronized(this) {
            nextId = sessionId
            val result = controller.start(true, facts)
            // On a Started result every per-session counter and detector is reset to the start
            // time, so a previous session's state can't leak into this one.
            if (result is StartResult.Started) {
                val now = controller.startedMs
                sampler = ClipSampler(config.clips, now)
                // The sampler's persisted counters are reset alongside so a restart doesn't
                // restore the old session's window.
                prefs.edit().putInt("clipsKept", 0).putInt("clipWindow", -1).apply()
                thinner.reset()
                batch.clear()
                batchStartMs = now
                lastFixMs = now
                turns = TurnDetector(config)
                picturing = false
                lastTakenMs = now
                lastKeptMs = now
                lastHash = null
                gpsSeq = 0
                gpsPoints = 0
                snapshots = 0
                // Device facts are optional; if collecting them throws, the start item simply
                // lacks the device key.
                val device = runCatching { DeviceFacts.collect(c).toString() }.getOrNull()
                // The start item's id is "<sessionId>/start", so each session queues exactly one.
                queue.add(
                    UploadItem(
                        "${result.sessionId}/start", UploadKinds.Start, result.sessionId, createdMs = now,
                        meta = listOfNotNull("startedMs" to "$now", "earning" to "true", device?.let { "device" to it }).toMap(),
                    ),
                )
                save()
            }
            result
        }
        // Listening and planning run outside the lock, and only for a started session.
        if (result is StartResult.Started) {
            listen()
            plan()
        }
        // Announced whatever the result, so the listener sees a refused start too.
        announce()
        return result
    }

    fun end(): Status? {
        if (app == null) return null
        val report = synchronized(this) {
            // Null from end() means there was nothing to end, and the whole call returns null.
            val report = controller.end() ?: return@synchronized null
            // The default thin=true also drains fixes the thinner still holds, so the last points
            // reach the final gps file.
            flushGps(report.endedMs)
            queue.add(
                UploadItem(
                    "${report.sessionId}/end", UploadKinds.End, report.sessionId, createdMs = report.endedMs,
                    body = Json.encodeToString(EndReport.serializer(), report),
                ),
            )
            // The count includes the end item just added, so it is at least 1.
            controller.endAcknowledged(queue.all().count { it.sessionId == report.sessionId })
            save()
            report
        } ?: return null
        // Location stops outside the lock once the report is queued.
        location?.stop()
        plan()
        announce()
        return status()
    }

    fun status(): Status {
        // Before install a fixed idle status with zeros is returned.
        if (app == null) return Status("idle", null, false, 0, 0, 0, 0, emptyList(), 0, 0)
        // Refreshes camera and GPS input state first, so the interruptions reported are current.
        checkInputs()
        return synchronized(this) {
            Status(
                stateName(controller.state), controller.sessionId, controller.earning, controller.startedMs,
                controller.elapsedMs(), controller.runningMs(Input.Gps), controller.runningMs(Input.Camera),
                controller.interruptionReasons(), gpsPoints, snapshots,
            )
        }
    }

    /** "UploadPending" becomes "upload_pending". */
    private fun stateName(s: SessionState) = s.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

    /** A drive fix: GPS thinning into batches and the GPS link's state. */
    private fun onFix(fix: Fix) {
        // Fixes can arrive after install yet before or after a session; both guards make those
        // no-ops.
        if (app == null) return
        synchronized(this) {
            if (!running()) return
            lastFixMs = fix.tMs
            // Each fix marks GPS as up and beats the controller's heartbeat, undoing a NoGps
            // interruption.
            controller.setInput(Input.Gps, true)
            controller.heartbeat()
            // The thinner returns the fixes it keeps now, possibly none; only those enter the
            // batch and the point count.
            val kept = thinner.offer(fix)
            batch += kept
            gpsPoints += kept.size
            // Speed is metres per second; 10 m/s gives 36 km/h, and a missing speed counts as 0.
            val speedKmh = (fix.speedMs ?: 0.0) * 3.6
            val turn = turns.offer(fix.tMs, fix.heading, speedKmh)
            val policy = SnapshotPolicy(config)
            // A turn alone triggers a picture; otherwise the interval must be due since the last
            // request and a snapshot wanted since the last kept one.
            if (!picturing && (turn || (policy.due(fix.tMs, lastTakenMs, speedKmh) && policy.wantedNow(fix.tMs, lastKeptMs, speedKmh)))) {
                // With no running dashcam nothing is taken and lastTakenMs stays put, so the next
                // fix tries again.
                DashcamService.getInstance()?.let { camera ->
                    picturing = true
                    lastTakenMs = fix.tMs
                    val reason = if (turn) SnapshotReasons.Turn else SnapshotReasons.Interval
                    // The picture's callback carries this fix, its speed and reason, so the
                    // snapshot is tagged with where it was requested.
                    camera.takePicture { path -> onPicture(path, fix, speedKmh, reason) }
                }
            }
            // Flushed with thin=false, so points the thinner still holds wait for the next batch;
            // with batchEveryMs 60_000 and a batch begun at 0, a fix at 60_000 writes the file.
            if (fix.tMs - batchStartMs >= config.batchEveryMs) flushGps(fix.tMs, thin = false)
            save()
        }
        // Planning and announcing run on every fix, outside the lock.
        plan()
        announce()
    }

    /** A dashcam picture asked for by [onFix]: checked, scaled down and queued as a snapshot. */
    private fun onPicture(path: String?, fix: Fix, speedKmh: Double, reason: String) {
        // A null path means no picture; the finally block still clears picturing.
        val source = path?.let(::File)
        try {
            val full = source?.let { BitmapFactory.decodeFile(it.path) } ?: return
            // The frame is reduced to 64×48 gray for the checks: each pixel is (3R + 6G + B) / 10,
            // so R 200, G 100, B 50 gives (600 + 600 + 50) / 10 = 125.
            val gray = Bitmap.createScaledBitmap(full, 64, 48, true).let { small ->
                val px = IntArray(64 * 48).also { small.getPixels(it, 0, 64, 0, 0, 64, 48) }
                ByteArray(px.size) { i -> ((px[i] shr 16 and 0xFF) * 3 + (px[i] shr 8 and 0xFF) * 6 + (px[i] and 0xFF)).div(10).toByte() }
            }
            // Hashing runs before the lock; the decision compares it by Hamming distance with the
            // last kept hash, or passes null for the first snapshot.
            val hash = ImageMetrics.averageHash(gray, 64, 48)
            synchronized(this) {
                // A session ended while the picture was taken makes this a no-op.
                val sid = controller.sessionId ?: return
                val decision = SnapshotPolicy(config).decide(
                    clock(), lastKeptMs, speedKmh, ImageMetrics.meanLuma(gray),
                    ImageMetrics.laplacianVariance(gray, 64, 48), lastHash?.let { ImageMetrics.hamming(it, hash) },
                )
                if (decision != SnapshotDecision.Keep) return
                // Only shrinks: with longSidePx 1280 a 4000×3000 frame scales by 0.32 to 1280×960,
                // while a frame whose long side is already within the limit is written as is.
                val scale = config.longSidePx.toDouble() / maxOf(full.width, full.height)
                val out = if (scale < 1) Bitmap.createScaledBitmap(full, (full.width * scale).toInt(), (full.height * scale).toInt(), true) else full
                val file = File(folder("snapshots"), "$sid-$snapshots.jpg")
                file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, config.quality, it) }
                // A file over maxSnapshotBytes is not queued, and the counters stay unchanged.
                if (file.length() > config.maxSnapshotBytes) return
                queue.add(
                    UploadItem(
                        "$sid/snapshot/$snapshots", UploadKinds.Snapshot, sid, snapshots.toInt(), file.path, createdMs = fix.tMs,
                        meta = mapOf(
                            "capturedMs" to "${fix.tMs}", "lat" to "${fix.lat}", "lon" to "${fix.lon}", "reason" to reason,
                            "width" to "${out.width}", "height" to "${out.height}",
                        ),
                    ),
                )
                // The index moves only for a queued snapshot, so file names and item ids stay in
                // step.
                snapshots++
                lastKeptMs = fix.tMs
                lastHash = hash
                save()
            }
            plan()
            announce()
        } finally {
            // Runs on every path, including early returns and exceptions, so the next fix may
            // request a picture again and the dashcam's temporary file is removed.
            picturing = false
            source?.delete()
        }
    }

    /** Writes the held fixes as one `gps` batch item. */
    private fun flushGps(nowMs: Long, thin: Boolean = true) {
        // Called with the monitor held, from end and from onFix.
        val sid = controller.sessionId ?: return
        if (thin) batch += thinner.flush().also { gpsPoints += it.size }
        // The batch clock restarts even when nothing is written.
        batchStartMs = nowMs
        if (batch.isEmpty()) return
        val points = JSONArray()
        for (f in batch) {
            // Each point is an object with t, lat and lon, plus speed and heading only when known.
            val p = JSONObject().put("t", f.tMs).put("lat", f.lat).put("lon", f.lon)
            f.speedMs?.let { p.put("speed", it) }
            f.heading?.let { p.put("heading", it) }
            points.put(p)
        }
        // File name and item id share gpsSeq, which moves only when a file is written.
        val file = File(folder("gps"), "$sid-$gpsSeq.json")
        file.writeText(points.toString())
        queue.add(UploadItem("$sid/gps/$gpsSeq", UploadKinds.Gps, sid, gpsSeq, file.path, createdMs = nowMs))
        gpsSeq++
        batch.clear()
    }

    /** The camera and GPS links as the device reports them now. */
    private fun checkInputs() {
        val c = app ?: return
        // Only the first matching reason is reported: missing permission wins over heat, and heat
        // over low storage.
        val cameraDown = when {
            !granted(c, Manifest.permission.CAMERA) -> Reasons.PermissionRevoked
            overheated(c) -> Reasons.Overheated
            freeMb(c) < MIN_FREE_STORAGE_MB -> Reasons.LowStorage
            else -> null
        }
        synchronized(this) {
            controller.setInput(Input.Camera, cameraDown == null, cameraDown)
            // The check is strict: a fix exactly 15_000 ms old still counts, while one 16_000 ms
            // old marks GPS lost with NoGps.
            if (clock() - lastFixMs > GPS_LOST_MS) controller.setInput(Input.Gps, false, Reasons.NoGps)
            save()
        }
    }

    // ---- clips from the dashcam ----

    /** Clean video (no sound, no marks) while an earning session runs. */
    fun cleanVideo(): Boolean = synchronized(this) {
        // The monitor is reentrant, so onSegment can call this while holding it.
        app != null && controller.earning && running()
    }

    /** A dashcam segment was saved; the sampler decides whether it goes up as a clip. */
    fun onSegment(file: File, startedMs: Long, durationS: Int) {
        val c = app ?: return
        // Device state is read outside the lock; the policy gives the storage verdict for clips.
        val mayKeep = ClipPolicy.mayKeep(config.clips, device(c))
        synchronized(this) {
            val sid = controller.sessionId ?: return
            val s = sampler ?: return
            if (!cleanVideo() || !mayKeep) return
            // The sampler's counters are persisted whether or not it keeps this segment, so a
            // restarted process resumes the same window state.
            val keep = s.consider(startedMs, durationS, file.length()) as? ClipDecision.Keep
            prefs.edit().putInt("clipsKept", s.kept).putInt("clipWindow", s.lastWindow).apply()
            if (keep == null) return
            // The segment is copied into the hub's clips folder under its sample sequence, so the
            // queue item doesn't depend on the dashcam's original file.
            val copy = File(folder("clips"), "$sid-${keep.seq}.mp4")
            file.copyTo(copy, overwrite = true)
            queue.add(
                UploadItem(
                    "$sid/clip/${keep.seq}", UploadKinds.Clip, sid, keep.seq, copy.path, createdMs = clock(),
                    meta = clipMeta(copy, startedMs, durationS),
                ),
            )
            save()
        }
        plan()
        notifyUploads()
    }

    fun queueDriverClip(path: String, startedMs: Long, durationS: Int): String {
        // Each refusal throws EarnSessionError with a code for the caller.
        val c = app ?: throw EarnSessionError("not_ready")
        val source = File(path)
        val clips = config.clips
        if (!clips.driverEnabled) throw EarnSessionError("disabled", "Driver clips are off")
        if (!source.isFile) throw EarnSessionError("file_missing", path)
        if (!ClipPolicy.mayKeep(clips, device(c))) throw EarnSessionError("storage", "Not enough free storage")
        val id = synchronized(this) {
            val now = clock()
            val day = ClipPolicy.mytDay(now)
            // The per-day count restarts whenever the stored day differs from today; with
            // driverMaxPerDay 3, a stored count of 3 for today is refused.
            val today = if (prefs.getLong("driverDay", -1) == day) prefs.getInt("driverCount", 0) else 0
            if (today >= clips.driverMaxPerDay) throw EarnSessionError("too_many", "Daily driver clip limit reached")
            // The copy is named after the current time and the source name, and that time also
            // makes the item id "driver/<now>".
            val copy = File(folder("driver"), "$now-${source.name}")
            source.copyTo(copy, overwrite = true)
            val id = "driver/$now"
            queue.add(
                UploadItem(
                    id, UploadKinds.DriverClip, UploadKinds.DRIVER_SESSION, file = copy.path, createdMs = now,
                    meta = clipMeta(copy, startedMs, durationS),
                ),
            )
            // The daily count is raised only after the item is queued.
            prefs.edit().putLong("driverDay", day).putInt("driverCount", today + 1).apply()
            save()
            id
        }
        plan()
        notifyUploads()
        return id
    }

    private fun clipMeta(file: File, startedMs: Long, durationS: Int): Map<String, String> {
        // The hash is read from the file given, which callers pass as the hub's own copy.
        val meta = mutableMapOf("startedMs" to "$startedMs", "durationS" to "$durationS", "sha256" to sha256(file))
        // Width and height are best effort; any failure leaves the map with timing and hash only.
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.let { meta["width"] = it }
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.let { meta["height"] = it }
            } finally {
                // Released in every case so the retriever's native resources are freed.
                retriever.release()
            }
        }
        return meta
    }

    /** The dashcam segments that overlap [fromMs, toMs] and are still on the phone. */
    private fun segmentsIn(c: Context, fromMs: Long, toMs: Long) = DashcamHub.segments(c)
        .filter { it.startedMs < toMs && it.startedMs + it.durationS * 1000L > fromMs && DashcamHub.videoFile(c, it.id).isFile }
        .sortedBy { it.startedMs }

    /** Start times of the past trip's footage the phone still holds. */
    fun tripSegments(fromMs: Long, toMs: Long): List<Long> {
        val c = app ?: return emptyList()
        // Returns nothing before install.
        return segmentsIn(c, fromMs, toMs).map { it.startedMs }
    }

    /** Queues that footage as trip clips of [sessionId] (the dashcam keeps the files); how many. */
    fun queueTripSegments(requestId: String, sessionId: String, fromMs: Long, toMs: Long): Long {
        val c = app ?: return 0
        val found = segmentsIn(c, fromMs, toMs)
        synchronized(this) {
            // Items point at the dashcam's own files, numbered in start-time order; the requestId
            // in the id keeps separate requests from sharing items.
            found.forEachIndexed { seq, seg ->
                queue.add(
                    UploadItem(
                        "$sessionId/tripclip/$requestId/$seq", UploadKinds.TripClip, sessionId, seq,
                        DashcamHub.videoFile(c, seg.id).path, createdMs = clock(),
                        meta = mapOf("startedMs" to "${seg.startedMs}", "durationS" to "${seg.durationS}", "requestId" to requestId),
                    ),
                )
            }
            save()
        }
        plan()
        notifyUploads()
        // The count is of segments found, not of items newly accepted by the queue.
        return found.size.toLong()
    }

    // ---- bug reports ----

    fun queueBugReport(reportId: String, body: String, files: List<String>) {
        if (app == null) return
        synchronized(this) {
            val now = clock()
            // The report body goes in first, then one item per attachment.
            queue.add(UploadItem("bug/$reportId", UploadKinds.BugReport, reportId, body = body, createdMs = now))
            files.forEachIndexed { seq, path ->
                val source = File(path)
                // A missing file is skipped but still uses its index: [a, missing, c] queues
                // attachments 0 and 2.
                if (!source.isFile) return@forEachIndexed
                val copy = File(folder("bug"), "$reportId-$seq-${source.name}")
                source.copyTo(copy, overwrite = true)
                queue.add(UploadItem("bug/$reportId/$seq", UploadKinds.BugAttachment, reportId, seq, copy.path, createdMs = now))
            }
            save()
        }
        plan()
        notifyUploads()
    }

    fun bugDiagnostics(): Map<String, String> {
        val c = app ?: return emptyMap()
        val out = linkedMapOf<String, String>()
        // Device fact keys come first; keys set later in this method replace any with the same
        // name.
        runCatching { DeviceFacts.collect(c) }.getOrNull()?.let { d -> d.keys().forEach { out[it] = d.get(it).toString() } }
        out["appVersion"] = DeviceFacts.appVersion(c)
        // status() and counts() take the monitor themselves, so they are called before the block
        // below.
        val status = status()
        val counts = counts()
        out["state"] = status.state
        out["sessionId"] = status.sessionId.orEmpty()
        out["waiting"] = "${counts.waiting}"
        out["failed"] = "${counts.failed}"
        out["clipWait"] = counts.clipWait
        out["wifiOnly"] = "${counts.wifiOnly}"
        out["heatLimit"] = "${prefs.getInt("heatLimit", Heat.DEFAULT)}"
        // True only with both a usable bearer token and a stored url.
        out["hasAccess"] = "${bearer() != null && prefs.getString("url", null) != null}"
        synchronized(this) {
            // The newest failure by queue order, or an empty string when none failed.
            out["lastFailure"] = queue.all().lastOrNull { it.lastFailure.isNotEmpty() }?.lastFailure.orEmpty()
        }
        return out
    }

    // ---- the queue ----

    fun counts(): Counts {
        // Before install, zero counts and ClipWait.None are returned.
        val c = app ?: return Counts(0, 0, 0, false, false, ClipWait.None.key, 0)
        val dev = device(c)
        val now = clock()
        return synchronized(this) {
            val queueCounts = queue.counts()
            val clips = queue.all().filter { UploadKinds.isClip(it.kind) }
            // The wait is judged for the first queued clip only, against today's mobile usage from
            // the meter.
            val wait = clips.firstOrNull()?.let { ClipPolicy.wait(config.clips, dev, meter.today(now), File(it.file ?: "").length()) }
            Counts(
                queueCounts.waiting.toLong(), queueCounts.failed.toLong(), queueCounts.waitingSessions.toLong(),
                queueCounts.waiting > 0 && bearer() == null, picturesWifiOnly(), (wait ?: ClipWait.None).key, clips.size.toLong(),
            )
        }
    }

    /**
     * Either the user's switch or the server's config keeps pictures to unmetered networks.
     */
    private fun picturesWifiOnly() = prefs.getBoolean("wifiOnly", false) || config.picturesWifiOnly

    /**
     * Clips may use mobile data only when the config allows it and gives a positive daily
     * allowance; mobileDailyMb 0 means never.
     */
    private fun clipsOnMobile() = !config.clips.wifiOnly && config.clips.mobileDailyMb > 0

    /** Queues the WorkManager jobs that the waiting items need. */
    private fun plan() {
        val c = app ?: return
        // jobsWanted returns whether a job on any network and a job on unmetered networks are
        // wanted.
        val (any, wifi) = synchronized(this) { BackgroundUpload.jobsWanted(queue.all(), picturesWifiOnly(), clipsOnMobile()) }
        // When neither is wanted, no work is requested.
        if (any || wifi) UploadWorker.ensure(c, any, wifi)
    }

    /**
     * A stored expiry of 0 or less is passed as null.
     */
    private fun bearer(): String? = UploadAccess.bearer(
        prefs.getString("token", null), prefs.getString("uploadToken", null),
        prefs.getLong("uploadExpiresMs", 0).takeIf { it > 0 }, clock(),
    )

    /**
     * One background run: sends what the queue lets through, one item at a time, until nothing
     * is sendable or the run's time is up. True asks WorkManager for another attempt.
     */
    fun runBackground(context: Context, wifiJob: Boolean, runs: Int): Boolean = sending.withLock {
        // Loads the hub itself, since WorkManager can start the process without the app.
        load(context)
        val c = app!!
        val began = clock()
        // Records the queue's state at the first step; BackgroundUpload.end bases the retry answer
        // on it.
        var first: BackgroundStep? = null
        var timedOut = false
        while (true) {
            // Device state is read again each round, so a network change during the run applies to
            // the next item.
            val dev = device(c)
            // A job marked wifi is treated as unmetered throughout.
            val unmetered = wifiJob || dev.unmetered
            val allow = { item: UploadItem ->
                when {
                    UploadKinds.isClip(item.kind) -> unmetered || clipsOnMobile()
                    item.kind == UploadKinds.Snapshot -> unmetered || !picturesWifiOnly()
                    item.kind == UploadKinds.Gps -> unmetered || config.gpsOverMobile
                    else -> true
                }
            }
            val url = prefs.getString("url", null)
            // A token is offered only when a url is stored as well.
            val token = bearer()?.takeIf { url != null }
            val item = synchronized(this) {
                val now = clock()
                // Items older than the clip hold are expired first, and their owned files deleted.
                queue.expire(now, config.clips.holdDays).forEach(::dropFile)
                val step = BackgroundUpload.step(queue, now, token != null, allow)
                if (first == null) first = step
                // Only the Sending step pulls an item; any other step ends the loop.
                if (step == BackgroundStep.Sending) queue.next(now, allow) else null
            } ?: break
            val gate = object : EarnHttp.ClipGate {
                // On a wifi job the network counts as unmetered for the clip wait even if the
                // platform says otherwise.
                override fun waitFor(nextBytes: Long) =
                    ClipPolicy.wait(config.clips, device(c).let { if (wifiJob) it.copy(unmetered = true) else it }, meter.today(clock()), nextBytes)

                override fun sent(bytes: Long) {
                    // Only metered bytes count toward the mobile daily allowance.
                    if (!unmetered) synchronized(this@EarnSessionHub) { meter.add(clock(), bytes) }
                }
            }
            // The send runs outside the monitor so other calls aren't blocked by the network; the
            // sending lock still keeps uploads to one at a time.
            val outcome = EarnHttp.send(url!!, token!!, item, prefs.getString("deviceId", "").orEmpty(), gate)
            synchronized(this) {
                queue.report(item.id, outcome, clock()).forEach(::dropFile)
                val sid = controller.sessionId
                // Once nothing of the current session remains queued, the controller is told its
                // uploads are drained.
                if (sid != null && queue.all().none { it.sessionId == sid }) controller.uploadsDrained()
                save()
            }
            announce()
            // Checked after each item, so a run can pass RUN_LIMIT_MS by one send's length.
            if (clock() - began >= BackgroundUpload.RUN_LIMIT_MS) {
                timedOut = true
                break
            }
        }
        // Planning again queues jobs for whatever is still waiting.
        plan()
        // True only when BackgroundUpload.end answers JobEnd.Again; with no step recorded, Drained
        // is assumed.
        BackgroundUpload.end(first ?: BackgroundStep.Drained, wifiJob, timedOut, runs) == JobEnd.Again
    }

    private fun dropFile(item: UploadItem) {
        // Files are deleted only for kinds UploadKinds.ownsFile accepts.
        if (UploadKinds.ownsFile(item.kind)) item.file?.let { File(it).delete() }
    }

    // ---- device facts, from the platform ----

    private fun facts(c: Context, signedIn: Boolean, consentAccepted: Boolean): ReadinessFacts {
        // Either fine or coarse location permission counts.
        val location = granted(c, Manifest.permission.ACCESS_FINE_LOCATION) || granted(c, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A platform failure reads as GPS off and, below, as no camera.
        val gps = runCatching {
            (c.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)
        }.getOrDefault(false)
        val camera = runCatching {
            (c.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList.isNotEmpty()
        }.getOrDefault(false)
        return ReadinessFacts(
            signedIn, consentAccepted, location, gps, granted(c, Manifest.permission.CAMERA), camera,
            freeMb(c).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), overheated(c),
        )
    }

    private fun granted(c: Context, permission: String) =
        c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A null receiver returns the last sticky battery broadcast without registering anything.
     */
    private fun battery(c: Context): Intent? = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    private fun overheated(c: Context): Boolean {
        // Thermal status exists from Android Q on; earlier versions pass null.
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (c.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
        } else null
        // The extra is in tenths of a degree: 415 gives 41.5 °C; Int.MIN_VALUE marks a missing
        // reading, passed as null.
        val tenths = battery(c)?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val batteryC = if (tenths == Int.MIN_VALUE) null else tenths / 10.0
        return Heat.overheated(prefs.getInt("heatLimit", Heat.DEFAULT), thermal, batteryC)
    }

    private fun freeMb(c: Context): Long =
        runCatching { StatFs(c.filesDir.path).availableBytes / (1024 * 1024) }.getOrDefault(Long.MAX_VALUE)

    private fun device(c: Context): DeviceState {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val battery = battery(c)
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Battery percent is level × 100 / scale, so 45 of 50 gives 90, and -1 when unknown; a
        // full battery counts as charging.
        return DeviceState(
            connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            unmetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
            batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else -1,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            freeStorageMb = freeMb(c),
        )
    }

    // ---- persistence and events ----

    private fun folder(name: String) = File(File(app!!.filesDir, "earn"), name).apply { mkdirs() }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte give a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Takes the monitor so the snapshot and queue are written consistently; apply writes
     * asynchronously, and sampler and driver counters are stored separately where they change.
     */
    @Synchronized
    private fun save() {
        prefs.edit()
            .putString("session", controller.snapshot().toJson())
            .putString("queue", queue.toJson())
            .putLong("meterDay", meter.day)
            .putLong("meterBytes", meter.bytes)
            .putInt("gpsSeq", gpsSeq)
            .putLong("gpsPoints", gpsPoints)
            .putLong("snapshots", snapshots)
            .apply()
    }

    private fun notifyUploads() {
        // The listener is read once, so a replacement during the call doesn't switch targets
        // halfway.
        val l = listener ?: return
        l.onUploads(counts())
    }

    private fun announce() {
        val l = listener ?: return
        // status() runs checkInputs, so each announce also refreshes the camera and GPS input
        // state.
        l.onStatus(status())
        l.onUploads(counts())
    }
}
