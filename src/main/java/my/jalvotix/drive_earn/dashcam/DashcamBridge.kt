/*
 * Connects the Flutter dashcam API to the native dashcam: host calls go to DashcamHub,
 * DashcamService, DashcamPreview and Incidents, and hub listener callbacks go back out as
 * DashcamEvents messages. Constructing the bridge registers it both as the host API handler and as
 * a hub listener, and dispose undoes both. Outgoing events are launched on a main-thread scope
 * that dispose cancels. A permission request suspends until the activity passes its result to
 * onPermissionResult. Slow incident packing, sealing and plate reading run on the IO dispatcher.
 */
package my.jalvotix.drive_earn.dashcam

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import my.jalvotix.shared.adas.Adas
import my.jalvotix.shared.adas.AdasAlert
import my.jalvotix.shared.camview.CamView
import my.jalvotix.shared.dashcam.Dashcam
import my.jalvotix.shared.evidence.Evidence
import my.jalvotix.shared.evidence.IncidentMeta
import my.jalvotix.shared.plates.Plates

/**
 * The dashcam host: the channel, the preview texture and the event stream.
 *
 * Turns [DashcamHub] changes into messages and sends them through [DashcamEvents].
 */
class DashcamBridge(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
    private val textures: TextureRegistry,
) : DashcamHostApi, DashcamHub.Listener {

    /**
     * Sends events over the same messenger the host API is registered on.
     */
    private val events = DashcamEvents(messenger)
    /**
     * SupervisorJob keeps one failed send from cancelling the others; after dispose cancels the
     * scope, later launches do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Resumed by [onPermissionResult]. */
    private var waiter: CancellableContinuation<Boolean>? = null

    /**
     * Construction has side effects: this instance becomes the only handler on the channel and
     * starts receiving hub callbacks until dispose.
     */
    init {
        DashcamHostApi.setUp(messenger, this)
        DashcamHub.add(this)
    }

    /**
     * Removing the listener first stops new events from arriving. Cancelling the waiter ends a
     * pending requestPermission with cancellation, and the scope is cancelled last.
     */
    fun dispose() {
        DashcamHub.remove(this)
        waiter?.cancel()
        DashcamPreview.release()
        DashcamHostApi.setUp(messenger, null)
        scope.cancel()
    }

    /**
     * The preview texture id comes from DashcamPreview, which is given the registry to create or
     * look up the texture.
     */
    override fun texture(): Long = DashcamPreview.textureId(textures)

    override fun settings(): String = Dashcam.toText(DashcamHub.settings(activity))

    override fun saveSettings(json: String): String =
        Dashcam.toText(DashcamHub.saveSettings(activity, json))

    override fun status(): DashcamStatus = DashcamHub.state.toMessage()

    /**
     * Returns a problem key for the Flutter side to show, or null once the service has been asked
     * to start.
     */
    override fun start(): String? {
        if (!granted(Manifest.permission.CAMERA)) return "app.dash.problem.permission"
        // Clear any earlier problem or notice before the service starts.
        DashcamHub.update { it.copy(problem = null, notice = null) }
        DashcamService.start(activity)
        return null
    }

    override fun stop() {
        DashcamService.stop(activity)
    }

    override fun usedBytes(): Long = DashcamHub.usedBytes(activity)

    /**
     * Newest segments first. The thumbnail path is null when no thumbnail file exists yet. The
     * duration is widened from durationS to Long for the message.
     */
    override fun footage(): List<Footage> =
        DashcamHub.segments(activity).sortedByDescending { it.startedMs }.map { segment ->
            val thumb = DashcamHub.thumbFile(activity, segment.id)
            Footage(
                segment.id,
                DashcamHub.videoFile(activity, segment.id).absolutePath,
                if (thumb.isFile) thumb.absolutePath else null,
                segment.startedMs,
                segment.durationS.toLong(),
                segment.bytes,
                segment.locked,
                segment.lockReason,
                segment.eventMs,
            )
        }

    override fun share(ids: List<String>) = DashcamHub.share(activity, ids)

    override fun setLocked(ids: List<String>, locked: Boolean) =
        DashcamHub.setLocked(activity, ids, locked)

    /**
     * This only acts when a service instance is running; otherwise the call does nothing and
     * reports nothing.
     */
    override fun lock() {
        DashcamService.instance?.lockNow("hand")
    }

    override fun delete(ids: List<String>) = DashcamHub.delete(activity, ids)

    override fun preview(): String? {
        if (!granted(Manifest.permission.CAMERA)) return "app.dash.problem.permission"
        DashcamService.preview(activity)
        return null
    }

    /**
     * Null means either that watching started or that detection is disabled. Only a missing camera
     * permission yields a problem key.
     */
    override fun watch(): String? {
        if (!granted(Manifest.permission.CAMERA)) return "app.dash.problem.permission"
        // Nothing to watch for while detection is off.
        if (!DashcamHub.adasSettings(activity).enabled) return null
        DashcamService.watch(activity)
        return null
    }

    override fun unwatch() {
        DashcamService.unwatch(activity)
    }

    override fun adasSettings(): String = Adas.toText(DashcamHub.adasSettings(activity))

    /**
     * Returns the settings as DashcamHub saved them, re-encoded, rather than echoing the incoming
     * json.
     */
    override fun saveAdasSettings(json: String): String {
        val saved = DashcamHub.saveAdasSettings(activity, json)
        // Let a running service pick up the new settings.
        DashcamService.instance?.adasChanged(saved)
        return Adas.toText(saved)
    }

    /**
     * The description from AdasDetector is extended in place. "active" is added only while a
     * service runs, and "note" only when its reason is non-empty.
     */
    override fun adasHardware(): String {
        val hardware = AdasDetector.describe(activity)
        // What the running detector is actually using, with an optional note.
        DashcamService.instance?.detectorHardware()?.let { (name, why) ->
            hardware.put("active", name)
            if (why.isNotEmpty()) hardware.put("note", why)
        }
        return hardware.toString()
    }

    override fun calibration(): String = CamView.toText(DashcamHub.calibration(activity))

    override fun saveCalibration(json: String): String {
        val saved = DashcamHub.saveCalibration(activity, json)
        // Tell the service the calibration changed.
        DashcamService.calibrated(activity)
        return CamView.toText(saved)
    }

    override fun setTexts(texts: Map<String, String>) {
        DashcamService.texts = texts
    }

    /**
     * Every listener callback below follows this pattern: the send is launched on the main scope
     * whatever thread the hub calls from, and runCatching drops send failures so they never reach
     * the hub.
     */
    override fun onState(state: DashcamHub.State) {
        scope.launch { runCatching { events.onStatus(state.toMessage()) } }
    }

    override fun onAdas(alert: AdasAlert) {
        // Alerts for which Assistant has no say key are not forwarded at all.
        val key = Assistant.sayKey(alert) ?: return
        scope.launch {
            runCatching {
                events.onAdas(
                    AdasWarning(
                        alert.type,
                        alert.level,
                        key,
                        alert.side,
                        alert.distance,
                    ),
                )
            }
        }
    }

    override fun onAdasView(view: DashcamHub.AdasView) {
        // Four numbers per thing: x, y, w, h.
        val boxes = ArrayList<Double>(view.things.size * 4).apply {
            for (t in view.things) {
                add(t.x); add(t.y); add(t.w); add(t.h)
            }
        }
        val kinds = view.things.map { it.kind }
        // A distance that is not known goes over the wire as -1.
        val metres = view.things.map { it.distance ?: -1.0 }

        // Each lane side becomes four numbers, x0, y0, x1, y1, or null when there is no lane or no
        // line on that side.
        val left = view.lane?.left?.let { listOf(it.x0, it.y0, it.x1, it.y1) }
        val right = view.lane?.right?.let { listOf(it.x0, it.y0, it.x1, it.y1) }
        val msg = AdasView(boxes, kinds, metres, left, right, view.width.toLong(), view.height.toLong())
        scope.launch { runCatching { events.onAdasView(msg) } }
    }

    override fun onSegmentsChanged() {
        scope.launch { runCatching { events.onFootageChanged() } }
    }

    override fun onIncident(id: String, opened: Boolean) {
        scope.launch { runCatching { events.onIncident(id, opened) } }
    }

    /**
     * Any reason other than "impact" is recorded as "manual". The meta is then read back from
     * disk, and the !! throws if it cannot be read.
     */
    override fun incidentStart(reason: String): IncidentInfo {
        val id = DashcamService.instance?.startIncident(if (reason == "impact") "impact" else "manual")
            ?: run {
                // No service running: write the meta here.
                val newId = Evidence.newId(System.currentTimeMillis())
                Incidents.writeMeta(
                    activity,
                    IncidentMeta(newId, System.currentTimeMillis(), if (reason == "impact") "impact" else "manual", false),
                )
                newId
            }
        return info(Incidents.row(activity, Incidents.readMeta(activity, id)!!))
    }

    override fun incidentEnd() {
        DashcamService.instance?.endIncident()
    }

    override fun incident(id: String): IncidentInfo? {
        val meta = Incidents.readMeta(activity, id) ?: return null
        return info(Incidents.row(activity, meta))
    }

    override fun incidents(): List<IncidentInfo> =
        Incidents.list(activity).map { info(it) }

    /**
     * Completes with null when no service is running. The callback resumes only while the call is
     * still active, so a late answer after cancellation is ignored, and a null ms passes through
     * as null.
     */
    override suspend fun incidentStill(): Long? = suspendCancellableCoroutine<Long?> { c ->
        val service = DashcamService.instance
        if (service == null) {
            c.resume(null)
        } else {
            service.incidentStill { ms ->
                if (c.isActive) c.resume(ms?.toLong())
            }
        }
    }

    /**
     * Packing runs on IO, and the result is reshaped into PackResult.
     */
    override suspend fun incidentFinish(id: String, contextJson: String?): PackResult =
        withContext(Dispatchers.IO) {
            result(Incidents.finish(activity, id, contextJson))
        }

    /**
     * Sealing runs on IO like finishing, with the optional receipt json handed to Incidents.
     */
    override suspend fun incidentSeal(id: String, receiptJson: String?): PackResult =
        withContext(Dispatchers.IO) {
            result(Incidents.seal(activity, id, receiptJson))
        }

    override fun incidentShare(id: String, title: String, text: String) =
        Incidents.share(activity, id, title, text)

    override fun incidentDelete(id: String) = Incidents.delete(activity, id)

    override suspend fun incidentPlates(id: String, stills: Boolean): List<PlateSuggestion> =
        withContext(Dispatchers.IO) {
            // Gated before anything reads a byte of pixels.
            if (!DashcamHub.adasSettings(activity).platesEvidence) return@withContext emptyList()

            // Live plates are offered only while a service runs; otherwise only what Incidents
            // finds for the id is used.
            val live = DashcamService.instance?.livePlates().orEmpty()
            Incidents.plates(activity, id, live, stills).map {
                // Each suggestion carries both the raw plate and the form Plates.pretty gives for
                // display.
                PlateSuggestion(
                    it.plate,
                    Plates.pretty(it.plate),
                    it.source,
                    it.score,
                )
            }
        }

    /**
     * Results for other request codes are ignored. The waiter is cleared before it resumes, and it
     * always resumes with true, because requestPermission reads the actual grant afterwards.
     */
    fun onPermissionResult(requestCode: Int) {
        if (requestCode != REQUEST) return
        waiter?.let {
            waiter = null
            if (it.isActive) it.resume(true)
        }
    }

    /**
     * Works the same way as incidentStill: null without a service, and a path that may itself be
     * null from takePicture.
     */
    override suspend fun photo(): String? = suspendCancellableCoroutine<String?> { c ->
        val service = DashcamService.instance
        if (service == null) {
            c.resume(null)
        } else {
            service.takePicture { path ->
                if (c.isActive) c.resume(path)
            }
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Audio is asked for only on request. If every wanted permission is already held, this returns
     * without prompting. Otherwise, a denied audio permission with camera granted still returns
     * true.
     */
    override suspend fun requestPermission(audio: Boolean): Boolean {
        val wanted = buildList {
            add(Manifest.permission.CAMERA)
            if (audio) add(Manifest.permission.RECORD_AUDIO)
        }

        if (wanted.all { granted(it) }) return true
        // The continuation is stored so onPermissionResult can resume it; the Boolean it carries
        // is discarded.
        suspendCancellableCoroutine<Boolean> { c ->
            waiter = c
            ActivityCompat.requestPermissions(activity, wanted.toTypedArray(), REQUEST)
        }
        // Whatever was answered, the result is whether the camera may be used.
        return granted(Manifest.permission.CAMERA)
    }

    /**
     * Arguments are positional, so their order must match the DashcamStatus constructor.
     */
    private fun DashcamHub.State.toMessage() = DashcamStatus(
        recording,
        watching,
        adas,
        adasProblem,
        startedMs,
        segmentStartedMs,
        problem,
        notice,
        lockedNow,
        previewRotation,
        previewWidth,
        previewHeight,
    )

    /**
     * Still paths are listed from disk on each call rather than taken from the row.
     */
    private fun info(r: Incidents.Row) = IncidentInfo(
        r.meta.id,
        r.meta.startedMs,
        r.meta.reason,
        Incidents.stills(activity, r.meta.id).map { it.absolutePath },
        r.meta.stillsAvailable,
        r.packed,
        r.zipBytes,
        r.receipt,
    )

    /**
     * The file count is widened to Long; the other fields pass through unchanged.
     */
    private fun result(m: Incidents.Made) = PackResult(
        m.id,
        m.manifestSha256,
        m.files.toLong(),
        m.pending,
        m.zipBytes,
        m.receipt,
    )

    private companion object {
        // Lets onPermissionResult tell this bridge's request apart from others the activity
        // handles.
        const val REQUEST = 7301
    }
}
