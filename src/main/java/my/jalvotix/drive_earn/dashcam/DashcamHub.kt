/*
 * Holds the dashcam's process-wide state in one object. It keeps a State snapshot that is replaced
 * only through update, a listener list that every notify method fans out to, three settings blobs
 * in the "dashcam" SharedPreferences, and the segment index file under filesDir/dashcam. One lock
 * guards both State changes and every read-modify-write of segments.json, so addSegment,
 * setLocked, delete and recycle never interleave their index rewrites. Listener callbacks run
 * after that lock is released, on the calling thread.
 */
package my.jalvotix.drive_earn.dashcam

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import my.jalvotix.shared.adas.Adas
import my.jalvotix.shared.adas.AdasAlert
import my.jalvotix.shared.adas.AdasSettings
import my.jalvotix.shared.adas.LaneState
import my.jalvotix.shared.adas.Thing
import my.jalvotix.shared.camview.CamCalibration
import my.jalvotix.shared.camview.CamView
import my.jalvotix.shared.dashcam.Dashcam
import my.jalvotix.shared.dashcam.DashcamSettings
import my.jalvotix.shared.dashcam.Segment

/**
 * The dashcam's shared state: what the service is doing, the listeners that show it, the three
 * settings blobs, the segment index and where the files live.
 */
object DashcamHub {

    /**
     * An immutable snapshot: update swaps in a whole new copy, so a State a listener holds never
     * changes under it.
     */
    data class State(
        val recording: Boolean = false,
        val watching: Boolean = false,
        val adas: Boolean = false,
        val adasProblem: String? = null,
        val startedMs: Long = 0L,
        val segmentStartedMs: Long = 0L,
        val problem: String? = null,
        val notice: String? = null,
        val lockedNow: Boolean = false,
        val previewRotation: Long = 0L,
        val previewWidth: Long = 0L,
        val previewHeight: Long = 0L,
    )

    /** What the assistant saw in one picture, upright size in pixels. */
    data class AdasView(val things: List<Thing>, val lane: LaneState?, val width: Int, val height: Int)

    interface Listener {
        fun onState(state: State)
        fun onAdas(alert: AdasAlert)
        fun onAdasView(view: AdasView)
        fun onSegmentsChanged()
        fun onIncident(id: String, opened: Boolean)
    }

    private const val PREFS = "dashcam"
    /**
     * Copy-on-write, so a listener may add or remove itself inside a callback: a forEach already
     * under way keeps walking the snapshot taken when it began.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Shared by update and the segment index methods; JVM monitors are re-entrant, so addSegment
     * can call segments while it already holds this lock.
     */
    private val lock = Any()

    @Volatile
    var state = State()
        private set

    @Volatile
    var uiVisible = false
        private set

    fun add(l: Listener) { listeners.addIfAbsent(l) }

    fun remove(l: Listener) { listeners.remove(l) }

    fun update(change: (State) -> State) {
        // change runs while the lock is held and its result becomes state. Listeners then get next
        // outside the lock, so a slow listener does not hold up index writes.
        val next = synchronized(lock) { change(state).also { state = it } }
        listeners.forEach { it.onState(next) }
    }

    fun adasAlert(alert: AdasAlert) = listeners.forEach { it.onAdas(alert) }

    fun adasFrame(view: AdasView) = listeners.forEach { it.onAdasView(view) }

    fun segmentsChanged() = listeners.forEach { it.onSegmentsChanged() }

    fun incidentChanged(id: String, opened: Boolean) = listeners.forEach { it.onIncident(id, opened) }

    fun setUiVisible(visible: Boolean) {
        // Stored first, then passed on to the service when getInstance returns one; with no
        // service the value only waits in uiVisible.
        uiVisible = visible
        DashcamService.getInstance()?.uiVisibilityChanged(visible)
    }

    // ── Settings, kept as text and read through their cleaners ──

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun settings(c: Context): DashcamSettings = Dashcam.clean(prefs(c).getString("settings", null))

    /**
     * Stores the text of the cleaned value rather than json itself, and returns that cleaned
     * value; apply writes to disk in the background.
     */
    fun saveSettings(c: Context, json: String): DashcamSettings =
        Dashcam.clean(json).also { prefs(c).edit().putString("settings", Dashcam.toText(it)).apply() }

    fun adasSettings(c: Context): AdasSettings = Adas.clean(prefs(c).getString("adas", null))

    fun saveAdasSettings(c: Context, json: String): AdasSettings =
        Adas.clean(json).also { prefs(c).edit().putString("adas", Adas.toText(it)).apply() }

    fun calibration(c: Context): CamCalibration = CamView.clean(prefs(c).getString("calibration", null))

    fun saveCalibration(c: Context, json: String): CamCalibration =
        CamView.clean(json).also { prefs(c).edit().putString("calibration", CamView.toText(it)).apply() }

    // ── Files ──

    fun folder(c: Context): File = File(c.filesDir, "dashcam").apply { mkdirs() }

    fun videoFile(c: Context, id: String) = File(folder(c), "$id.mp4")

    fun thumbFile(c: Context, id: String) = File(File(folder(c), "thumbs").apply { mkdirs() }, "$id.jpg")

    fun photos(c: Context): File = File(folder(c), "photos").apply { mkdirs() }

    private fun index(c: Context) = File(folder(c), "segments.json")

    // ── Segment index ──

    fun segments(c: Context): List<Segment> = synchronized(lock) {
        val f = index(c)
        Dashcam.segmentsFromText(if (f.isFile) f.readText() else null)
    }

    private fun save(c: Context, list: List<Segment>) {
        val f = index(c)
        // The new index is written to a temp file in the same folder and then renamed over
        // segments.json, instead of truncating and rewriting the index in place.
        val tmp = File(f.parentFile, "segments.tmp")
        tmp.writeText(Dashcam.segmentsToText(list))
        tmp.renameTo(f)
    }

    fun addSegment(c: Context, s: Segment) {
        // Drops any entry with the same id and appends s, so adding "a" again to [a, b] gives [b,
        // a] with the new data.
        synchronized(lock) { save(c, segments(c).filter { it.id != s.id } + s) }
    }

    fun setLocked(c: Context, ids: List<String>, locked: Boolean, reason: String? = null, eventMs: Long? = null) {
        synchronized(lock) {
            save(c, segments(c).map {
                // Ids not in the index are ignored. Unlocking clears lockReason and eventMs, so
                // reason and eventMs are kept only when locked is true.
                if (it.id !in ids) it
                else it.copy(locked = locked, lockReason = if (locked) reason else null, eventMs = if (locked) eventMs else null)
            })
        }
        segmentsChanged()
    }

    fun delete(c: Context, ids: List<String>) {
        synchronized(lock) {
            // The video and thumbnail go before the index entry; a file that is already gone only
            // makes delete return false.
            ids.forEach { videoFile(c, it).delete(); thumbFile(c, it).delete() }
            save(c, segments(c).filter { it.id !in ids })
        }
        segmentsChanged()
    }

    fun share(c: Context, ids: List<String>) {
        // Only ids whose video is on disk are shared. getUriForFile needs a FileProvider declared
        // with this authority whose paths cover the dashcam folder.
        val uris = ArrayList(ids.map { videoFile(c, it) }.filter { it.isFile }
            .map { FileProvider.getUriForFile(c, "${c.packageName}.files", it) })
        if (uris.isEmpty()) return
        val send = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
            .setType("video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) send.putExtra(Intent.EXTRA_STREAM, uris[0])
        else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        c.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Sums the bytes recorded in the index, not the sizes of the files on disk.
     */
    fun usedBytes(c: Context): Long = segments(c).sumOf { it.bytes }

    /**
     * Removes what the plan drops before the next segment (too old, or the oldest unlocked ones
     * over the limit). True when the locked segments alone leave no room.
     */
    fun recycle(c: Context, settings: DashcamSettings): Boolean {
        // The plan is computed and carried out within one hold of the lock, so a segment added by
        // another thread cannot drop out of the rewritten index.
        val plan = synchronized(lock) {
            val list = segments(c)
            // limitMb counts decimal megabytes: 4000 becomes 4_000_000_000 bytes, more than Int's
            // 2_147_483_647, so the product is taken as a Long.
            Dashcam.plan(list, settings.limitMb * 1_000_000L, Dashcam.segmentBytes(settings),
                settings.retentionDays, System.currentTimeMillis()).also { plan ->
                if (plan.remove.isNotEmpty()) {
                    plan.remove.forEach { videoFile(c, it).delete(); thumbFile(c, it).delete() }
                    save(c, list.filter { it.id !in plan.remove })
                }
            }
        }
        // Listeners hear about it only when something was removed.
        if (plan.remove.isNotEmpty()) segmentsChanged()
        return plan.lockedFull
    }
}
