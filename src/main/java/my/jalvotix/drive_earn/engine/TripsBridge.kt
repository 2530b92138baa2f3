/*
 * Connects Flutter's trips host API to Android storage, sharing and file picking. The constructor
 * registers this object on the messenger, and dispose unregisters it. List and delete calls go
 * straight to TripStore. Export builds a sealed backup file and hands it to a share chooser.
 * Picking a file needs two steps: pickBackup suspends on pickWaiter, and the host must forward
 * activity results to onActivityResult to resume it with the file's text. That text can then be
 * passed to importBackup.
 */
package my.jalvotix.drive_earn.engine

import android.app.Activity
import android.content.Intent

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import my.jalvotix.shared.trips.BackupException
import my.jalvotix.shared.trips.JvmBackupCipher
import my.jalvotix.shared.trips.Trip
import my.jalvotix.shared.trips.TripBackup

/**
 * Concrete [TripsHostApi]. Owns the trip history and backup export/import, and implements
 * sharing ([shareBackup]) and file picking ([pickBackup], via startActivityForResult + a
 * suspending result callback).
 */
class TripsBridge(
  val activity: Activity,
  private val messenger: BinaryMessenger,
) : TripsHostApi {

  internal val store = TripStore(activity)
  internal val cipher = JvmBackupCipher()

  /**
   * Holds at most one pending pick. pickBackup sets it on the main thread, and onActivityResult or
   * dispose clears it.
   */
  private var pickWaiter: CancellableContinuation<String?>? = null

  init {
    TripsHostApi.setUp(messenger, this)
  }

  fun dispose() {
    TripsHostApi.setUp(messenger, null)
    // Cancelling makes a caller still waiting in pickBackup get a cancellation instead of hanging.
    pickWaiter?.cancel()
    pickWaiter = null
  }

  // ── history CRUD ──────────────────────────────────────────────────────────

  override fun listTrips(): List<TripItem> = store.list().map { it.toItem() }

  override fun deleteTrip(id: String) = store.delete(id)

  override fun deleteAllTrips() = store.deleteAll()

  override fun keepTrips(): Boolean = TripRecorder.keepTrips()

  override fun setKeepTrips(on: Boolean) = TripRecorder.setKeepTrips(on)

  override fun backupIsSealed(text: String): Boolean = TripBackup.isSealed(text)

  // ── sharing (backup export) ───────────────────────────────────────────────

  override suspend fun shareBackup(passphrase: String): String? = withContext(Dispatchers.IO) {
    val summaries = store.list()
    // This method reports problems as a string key and returns null once the chooser has been
    // started.
    if (summaries.isEmpty()) return@withContext "app.trips.none"

    val pointsById = summaries.associate { it.id to store.points(it.id) }
    // Every summary is exported, but trips with no recorded points get no entry in the points map.
    val withPoints = pointsById.filterValues { it.isNotEmpty() }
    val meta = store.meta()
    val plaintext = TripBackup.export(summaries, withPoints, meta, Instant.now().toString())
    val sealed = TripBackup.seal(plaintext, passphrase, cipher)

    val dir = File(activity.filesDir, "trips-share").apply { mkdirs() }
    // Earlier exports are deleted, so the folder only ever holds the newest file.
    dir.listFiles()?.forEach { it.delete() }
    val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
    val file = File(dir, "drive-earn-trips-$stamp.json").apply { writeText(sealed) }

    // The authority must match a FileProvider declared under the package name plus ".files".
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    val share = Intent(Intent.ACTION_SEND)
      .setType("application/json")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser is started on the main thread, while the work above runs on IO.
    withContext(Dispatchers.Main) {
      activity.startActivity(Intent.createChooser(share, file.name))
    }
    null
  }

  // ── import pick ───────────────────────────────────────────────────────────

  override suspend fun pickBackup(): String? {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
    return withContext(Dispatchers.Main) {
      suspendCancellableCoroutine { cont ->
        pickWaiter?.resume(null) // a previous dangling pick (defensive)
        pickWaiter = cont
        activity.startActivityForResult(intent, REQUEST_PICK)
      }
    }
  }

  /** Completes a pending [pickBackup] with the picked file's text, "" if unreadable, or null if cancelled. */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_PICK) return
    // A result with no pending pick is ignored, for example after dispose or a repeated result.
    val waiter = pickWaiter ?: return
    pickWaiter = null
    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      waiter.resume(null)
      return
    }
    val text = try {
      activity.contentResolver.openInputStream(uri)?.use { stream ->
        // Read only until past MAX_BACKUP_BYTES (62,914,560 bytes); anything over it becomes null
        // and is reported as "", the same as an unreadable file.
        val bytes = ByteArrayOutputStream().also { out ->
          val buffer = ByteArray(65_536)
          var n = 0
          // The loop goes on while the size is at most the limit. A 62,914,560-byte file takes 960
          // full 65,536-byte reads, then read returns -1, and the file is kept. One byte more
          // gives a 961st read, the size goes over the limit, and the result is null.
          while (out.size() <= MAX_BACKUP_BYTES && stream.read(buffer).also { n = it } >= 0) out.write(buffer, 0, n)
        }.toByteArray()
        if (bytes.size > MAX_BACKUP_BYTES) null else bytes.decodeToString()
      }
    } catch (e: Exception) {
      null
    }
    // A failed open, an oversized file or a read exception all arrive as "", which keeps them
    // apart from null (cancelled).
    waiter.resume(text.orEmpty())
  }

  override suspend fun importBackup(text: String, passphrase: String): BackupResult =
    withContext(Dispatchers.IO) {
      try {
        val content = TripBackup.open(text, passphrase, cipher)
        val existing = store.list().map { it.id }
        // Passing the existing ids lets the plan decide what to add, and only plan.trips are
        // saved.
        val plan = TripBackup.plan(content, existing.toSet())
        for (trip in plan.trips) store.save(trip, plan.points[trip.id])
        store.addMissingMeta(plan.meta)
        BackupResult(added = plan.trips.size.toLong(), skipped = plan.skipped.toLong(), problem = null)
      } catch (e: BackupException) {
        BackupResult(0, 0, e.code)
      } catch (e: Exception) {
        BackupResult(0, 0, "format")
      }
    }

  /**
   * destinationName is null when plan has no "dest" object, and "" when dest has no usable name.
   */
  private fun Trip.toItem(): TripItem = TripItem(
    id = id,
    startedMs = startedMs,
    endedMs = endedMs,
    distanceM = distanceM,
    durationS = durationS,
    title = title,
    path = path,
    destinationName = ((plan as? JsonObject)?.get("dest") as? JsonObject)?.let { dest ->
      dest["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
    },
  )

  private companion object {
    const val REQUEST_PICK = 4711
    // This is 60 MiB, which is 62,914,560 bytes.
    const val MAX_BACKUP_BYTES = 60 * 1024 * 1024
  }
}
