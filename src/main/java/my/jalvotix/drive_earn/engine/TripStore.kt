/*
 * Keeps finished trips and in-progress recordings as files in one directory, each named from a
 * sanitized key derived from the trip id. Finished trips are written by save, which then prunes
 * point files so only the newest 12 trips by startedMs keep them; list and points read them back
 * and skip unreadable files. A recording goes through startRecording, then one appendPoint per
 * fix, then endRecording, and recordings() rebuilds any still on disk from the JSON header and the
 * line file. Metadata sits in its own file, and addMissingMeta only adds keys it lacks.
 */
package my.jalvotix.drive_earn.engine

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import my.jalvotix.shared.trips.Trip
import my.jalvotix.shared.trips.TripPoint
import my.jalvotix.shared.trips.Trips

/**
 * Files under filesDir/trips:
 *   t-<key>.json   a finished Trip
 *   p-<key>.json   its points, kept only for the newest 12 trips
 *   r-<key>.json   in-progress recording: { id, startedMs, plan }
 *   r-<key>.pts    in-progress recording: one "lat,lon,t,speed,heading" line per fix
 *   meta.json      extra metadata by key (never pruned)
 * Pruning drops only the point files of trips beyond the newest 12.
 *
 * Every public method is `@Synchronized` on the instance.
 */
class TripStore(context: Context) {

    /**
     * The directory is created when the store is built, so later writes assume it exists; the
     * mkdirs result is not checked.
     */
    private val dir = File(context.filesDir, "trips").also { it.mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }
    private val metaFile get() = File(dir, "meta.json")

    // Keeps letters, digits, '-' and '_' (at most 40) and appends the id's hash in hex,
    // so ids that differ only in dropped characters or case still get distinct names.
    private fun key(id: String) = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        .take(40) + "-" + Integer.toHexString(id.hashCode())

    /**
     * Example: "abc".hashCode() is 96354, which is 17862 in hex, so the points file for id "abc"
     * is p-abc-17862.json.
     */
    private fun pointsFile(id: String) = File(dir, "p-${key(id)}.json")
    private fun recordingFile(id: String) = File(dir, "r-${key(id)}.json")
    private fun recordingPoints(id: String) = File(dir, "r-${key(id)}.pts")
    private fun tripFile(id: String) = File(dir, "t-${key(id)}.json")

    /** Newest first. Unreadable files are skipped so one bad trip cannot blank the list. */
    @Synchronized
    fun list(): List<Trip> {
        // listFiles returns null on an I/O error or if the path is not a directory, and that is
        // treated as no trips.
        val out = (dir.listFiles { f -> f.name.startsWith("t-") && f.name.endsWith(".json") }
            ?: emptyArray()).mapNotNull { f ->
            try { Trips.fromJson(json.parseToJsonElement(f.readText())) }
            catch (e: Exception) { null }
        }
        // prune depends on this newest-first order to decide which point files to drop.
        return out.sortedByDescending { it.startedMs }
    }

    @Synchronized
    fun points(id: String): List<TripPoint> {
        return try {
            val file = pointsFile(id)
            // A missing file gives the same empty list as a trip whose points were pruned or never
            // saved.
            if (!file.isFile) return emptyList()
            val array = json.parseToJsonElement(file.readText()).jsonArray
            // Entries that pointFromJson rejects are dropped one by one, while a whole-file parse
            // error gives an empty list.
            array.mapNotNull { Trips.pointFromJson(it) }
        } catch (e: Exception) { emptyList() }
    }

    @Synchronized
    fun save(trip: Trip, points: List<TripPoint>?) {
        tripFile(trip.id).writeText(Trips.toJson(trip).toString())
        // A null or empty list leaves any existing points file for this id in place.
        if (!points.isNullOrEmpty()) {
            pointsFile(trip.id).writeText(
                JsonArray(points.map { Trips.pointToJson(it) }).toString()
            )
        }
        // prune is itself synchronized, and the lock is reentrant, so it runs inside this save's
        // lock.
        prune()
    }

    @Synchronized
    fun delete(id: String) {
        tripFile(id).delete()
        pointsFile(id).delete()
    }

    @Synchronized
    fun deleteAll() {
        // Files starting with r- are not matched, so an open recording survives deleteAll.
        val files = dir.listFiles { f ->
            f.name.startsWith("t-") || f.name.startsWith("p-") || f.name == "meta.json"
        } ?: return
        for (f in files) f.delete()
    }

    @Synchronized
    fun has(id: String) = tripFile(id).isFile

    // --- metadata -----------------------------------------------------

    @Synchronized
    fun meta(): Map<String, JsonElement> = try {
        val f = metaFile.takeIf { it.isFile }
        // A top-level value that is not an object throws, and the catch turns that into an empty
        // map.
        if (f != null) json.parseToJsonElement(f.readText()).jsonObject.toMap() else emptyMap()
    } catch (e: Exception) { emptyMap() }

    @Synchronized
    fun addMissingMeta(more: Map<String, JsonElement>) {
        if (more.isEmpty()) return
        val cur = meta()
        // Existing keys win. Example: cur {a:1} and more {a:2,b:3} merge to {a:1,b:3}.
        val merged = cur + more.filterKeys { it !in cur }
        // The file is written only when at least one key was added.
        if (merged.size != cur.size) metaFile.writeText(JsonObject(merged).toString())
    }

    // --- crash-recoverable recordings ---------------------------------

    @Synchronized
    fun startRecording(id: String, startedMs: Long, plan: JsonElement?) {
        recordingFile(id).writeText(
            JsonObject(mapOf(
                "id" to JsonPrimitive(id),
                "startedMs" to JsonPrimitive(startedMs),
                "plan" to (plan ?: JsonNull),
            )).toString()
        )
        // Clears fixes left from an earlier recording under the same id, so the new one starts
        // empty.
        recordingPoints(id).delete()
    }

    @Synchronized
    fun appendPoint(id: String, p: TripPoint) {
        recordingPoints(id).appendText(
            "${p.lat},${p.lon},${p.t ?: ""},${p.speed ?: ""},${p.heading ?: ""}\n"
        )
    }

    @Synchronized
    fun endRecording(id: String) {
        recordingFile(id).delete()
        recordingPoints(id).delete()
    }

    class Recording(val id: String, val startedMs: Long, val plan: JsonElement?,
                    val points: List<TripPoint>)

    @Synchronized
    fun recordings(): List<Recording> {
        return (dir.listFiles { f -> f.name.startsWith("r-") && f.name.endsWith(".json") }
            ?: emptyArray()).mapNotNull { f ->
            try {
                val record = json.parseToJsonElement(f.readText()).jsonObject
                // A missing id or startedMs, or one that is not a primitive, throws, and that
                // header is skipped.
                val id = (record["id"]!! as JsonPrimitive).content
                val startedMs = (record["startedMs"]!! as JsonPrimitive).content.toLong()
                val plan = record["plan"]?.takeUnless { it is JsonNull }
                val ptsFile = recordingPoints(id)
                val lines = if (ptsFile.isFile) ptsFile.readLines() else emptyList()
                val points = lines.mapNotNull { line ->
                    val fields = line.split(',')
                    // Lines without a numeric lat and lon, such as a partly written last line, are
                    // skipped.
                    val lat = fields.getOrNull(0)?.toDoubleOrNull() ?: return@mapNotNull null
                    val lon = fields.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
                    TripPoint(lat, lon,
                        t = fields.getOrNull(2)?.toLongOrNull(),
                        speed = fields.getOrNull(3)?.toDoubleOrNull(),
                        heading = fields.getOrNull(4)?.toDoubleOrNull())
                }
                Recording(id, startedMs, plan, points)
            } catch (e: Exception) { null }
        }
    }

    @Synchronized
    private fun prune() {
        // Trip files are never removed here. With 15 trips, only the points of the 3 oldest are
        // deleted.
        for (t in list().drop(12)) pointsFile(t.id).delete()
    }
}
