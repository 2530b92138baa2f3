package my.jalvotix.drive_earn.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import my.jalvotix.shared.DriveUpdate
import my.jalvotix.shared.geo.decodePolyline
import my.jalvotix.shared.guidance.parseRouteReply
import my.jalvotix.shared.trips.TripPoint
import my.jalvotix.shared.trips.Trips

/**
 * Records a drive from its first update until the drive ends. The planned route is captured from
 * the route reply on the first fix. Every fix is also appended to a small CSV on disk, so a
 * recording that a previous process left behind can still be finished from that file later.
 */
object TripRecorder : DriveHub.Listener {

    /**
     * Preference file and key that hold the "keep trips" switch; a missing value reads as on.
     */
    private const val PREFS = "trips"
    private const val KEEP = "keep"

    // The live recording; only touched on `io`.
    private var currentId: String? = null
    private var startedMs = 0L
    private var plan: JsonElement? = null
    private val points = ArrayList<TripPoint>()

    private var app: Context? = null
    private var store: TripStore? = null
    private var debuggable = false

    // Single daemon thread for all recording work.
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor(java.util.concurrent.ThreadFactory { r ->
            Thread(r, "trip-recorder").apply { isDaemon = true }
        })

    /** Whether trips are recorded and kept (on by default). */
    fun keepTrips(): Boolean =
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getBoolean(KEEP, true) ?: true

    fun setKeepTrips(on: Boolean) {
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(KEEP, on)?.apply()
        // Runs on `io`, so appends already queued for this ride finish before the recording is
        // deleted.
        if (!on) io.execute { dropCurrent() }
    }

    /** Wire into the process exactly once. */
    fun install(context: Context) {
        // Later calls are ignored, so the listener is added and leftovers are swept only once.
        if (app != null) return
        app = context.applicationContext
        // Only this flag lets simulator drives be recorded.
        debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        store = TripStore(context)
        DriveHub.add(this)
        // Finish any recording a previous process left behind, off the main thread.
        io.execute { finishAbandoned() }
    }

    override fun onUpdate(update: DriveUpdate) {
        if (!recordable()) return
        // Read on the calling thread, so each point keeps the time of its own fix even if `io` is
        // behind.
        val now = System.currentTimeMillis()
        // Example: 36 km/h becomes 10.0 m/s.
        val point = TripPoint(
            lat = update.lat,
            lon = update.lon,
            t = now,
            speed = update.speedKmh / 3.6, // TripPoint.speed is m/s
            heading = update.heading,
        )
        // Read here, not inside the task, so the plan matches the route when this fix arrived.
        val planJson = DriveHub.routeJson // capture the route as it is RIGHT NOW
        // Mutates the recording state. Single-threaded by construction: this runs on `io`,
        // so the non-null assertion can't race.
        io.execute {
            val store = store ?: return@execute
            if (currentId == null) {
                // First fix: start a fresh recording.
                currentId = UUID.randomUUID().toString()
                startedMs = now
                points.clear()
                // Computed only on the first fix; later route changes do not alter a running
                // recording's plan.
                plan = planJson?.let { planOf(it) } // destination + planned line
                store.startRecording(currentId!!, startedMs, plan)
            }
            points.add(point)
            store.appendPoint(currentId!!, point)
        }
    }

    override fun onEnd() {
        // Finalize the live recording into a permanent trip (no-op if none is open).
        io.execute {
            // A copy is passed, so clearing `points` below cannot change what gets saved.
            finish(currentId, startedMs, plan, ArrayList(points))
            // The next update after this starts a new recording with a new id.
            currentId = null
            points.clear()
        }
    }

    /** Summarize a recording's points, save it as a trip if it went far enough, then drop the recording. */
    private fun finish(id: String?, startedMs: Long, plan: JsonElement?,
                       pts: List<TripPoint>) {
        val store = store ?: return
        if (id == null) return
        // A null summary saves nothing, but the recording is still ended below.
        Trips.summarize(pts, startedMs)?.let { summary ->
            // Below the distance floor nothing is saved; the recording is dropped either way.
            if (summary.distanceM >= 100L) {
                store.save(Trips.finished(id, null, plan, summary), pts)
            }
        }
        store.endRecording(id)
    }

    /** A recording whose last fix or start is older than this is finished, not resumed. */
    private const val ABANDONED_MS = 6L * 60 * 60 * 1000

    /** Finish stale recordings left on disk. Call off the main thread. */
    private fun finishAbandoned() {
        val store = store ?: return
        val now = System.currentTimeMillis()
        for (stale in store.recordings()) {
            // `DriveHub.add` runs before this sweep is queued, so a new ride's first fix can
            // already be on `io` ahead of it.
            if (stale.id == currentId) continue // a live ride is not a crash leftover
            val lastFixMs = stale.points.lastOrNull()?.t ?: stale.startedMs
            // Either test suffices: a recording started 7 h ago is finished even if its last fix
            // was 1 h ago. Younger ones stay on disk.
            if (now - lastFixMs > ABANDONED_MS || now - stale.startedMs > ABANDONED_MS) {
                finish(stale.id, stale.startedMs, stale.plan, stale.points)
            }
        }
    }

    /** Mode gate: only real driving always records; the simulator only records when debuggable. */
    private fun recordable(): Boolean {
        // Checked on every update, so turning the switch off stops recording at once.
        if (!keepTrips()) return false
        val mode = DriveHub.mode
        return mode == DriveHub.Mode.DRIVE || (debuggable && mode == DriveHub.Mode.SIMULATION)
    }

    /** Wipe the live recording (user turned "Keep trip history" off mid-ride). */
    private fun dropCurrent() {
        // No summary, no save: just delete the live recording.
        currentId?.let { store?.endRecording(it) }
        currentId = null
        points.clear()
    }

    /** Capture the plan for a trip: the destination and the planned line. */
    private fun planOf(routeJson: String): JsonElement? {
        return try {
            val reply = parseRouteReply(routeJson)
            val line = decodePolyline(reply.geometry, reply.geometryPrecision)
            // Fewer than two vertices gives no plan; the recording still starts with a null plan.
            if (line.size < 2) return null
            val destName = try {
                // A missing or unreadable name becomes an empty string instead of dropping the
                // plan.
                Json.parseToJsonElement(routeJson).jsonObject["destName"]?.jsonPrimitive?.contentOrNull ?: ""
            } catch (e: Exception) { "" }
            // Pass the decoded vertices through the trips path coder, so the stored line
            // carries the same rounding as recorded paths.
            val geometry = Trips.encodePath(line.map { TripPoint(it.lat, it.lon) }) ?: ""
            val path = Trips.decodePath(geometry).map { (lat, lon) ->
                JsonObject(mapOf("lat" to JsonPrimitive(lat),
                    "lon" to JsonPrimitive(lon))) }
            // The destination uses the last decoded vertex, not the rounded path.
            JsonObject(mapOf(
                "dest" to JsonObject(mapOf("lat" to JsonPrimitive(line.last().lat),
                    "lon" to JsonPrimitive(line.last().lon),
                    "name" to JsonPrimitive(destName))),
                "line" to JsonArray(path)))
        } catch (e: Exception) { null }
    }
}
