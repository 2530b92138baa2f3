package my.jalvotix.drive_earn.engine

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs
import my.jalvotix.shared.net.RoutingPackManifest
import my.jalvotix.shared.net.parseRoutingPackManifest
import my.jalvotix.shared.net.resolveAddress
import my.jalvotix.shared.net.toJson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

/**
 * Routing-pack download or update runs in the background — keep going on
 * another screen, screen off or app turned off. The Android
 * DownloadManager queues and finishes the downloads; this app unpacks and
 * checks them. Each unpacked piece is checked against its SHA-256 and size
 * first — anything wrong and the old one stays in place.
 */
object PackInstaller {

    data class Status(
        /** none, offered, downloading, waiting, unpacking, ready or failed */
        val state: String,
        val doneBytes: Long = 0,
        val downloadBytes: Long = 0,
        val unpackedBytes: Long = 0,
        val installedVersion: String? = null,
        val offeredVersion: String? = null,
        val sizeOnPhone: Long = 0,
        /** A pack is installed and the offered one has another version. */
        val updateAvailable: Boolean = false,
        /** Message key when [state] is failed (or downloads stopped). */
        val problemKey: String? = null,
        /** Whether the user said OK to mobile data. */
        val allowMobileData: Boolean = false,
    )

    private const val PREFS = "routingPack"

    /** The last offer: the manifest address and its manifest. */
    private var offered: Pair<String, RoutingPackManifest>? = null

    /** Why the last run failed, as a key for the caller. */
    @Volatile
    private var lastProblem: String? = null

    /**
     * Volatile because status can be read on another thread while install holds this flag.
     */
    @Volatile
    private var unpacking = false

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun downloadDir(context: Context): File =
        File(context.getExternalFilesDir(null), "routing-download")

    private fun downloads(context: Context): DownloadManager =
        context.getSystemService(DownloadManager::class.java)

    /**
     * Current pack state, based on the last pack offer and any running
     * download (or how things went last run). Finished downloads are
     * installed right away.
     */
    fun status(context: Context): Status {
        val installedVersion = RoutingPack.installedVersion(context)
        val installedState = when {
            installedVersion != null -> "ready"
            offered != null -> "offered"
            else -> "none"
        }
        val offeredManifest = offered?.second
        val base = Status(
            state = installedState,
            downloadBytes = offeredManifest?.downloadBytes ?: 0,
            unpackedBytes = offeredManifest?.unpackedBytes ?: 0,
            installedVersion = installedVersion,
            offeredVersion = offeredManifest?.version,
            sizeOnPhone = RoutingPack.sizeOnPhone(context),
            updateAvailable = installedVersion != null && offered != null &&
                installedVersion != offeredManifest?.version,
            problemKey = lastProblem,
            allowMobileData = prefs(context).getBoolean("mobile", false),
        )
        // Checked before "ids", which stay stored while install runs, so a concurrent call reports
        // unpacking instead of starting a second install.
        if (unpacking) return base.copy(state = "unpacking")
        val idsRaw = prefs(context).getString("ids", null)
        if (idsRaw == null) {
            // With a pack already installed, a failed run still shows "ready", with the problem
            // only in problemKey.
            return if (lastProblem != null && installedVersion == null) base.copy(state = "failed")
            else base
        }

        // Entries that are not numbers are dropped.
        val ids = idsRaw.split(",").mapNotNull { it.toLongOrNull() }
        val manifest = prefs(context).getString("manifest", null)
            ?.let { parseRoutingPackManifest(it) } ?: return base
        var done = 0L
        var pending = false
        var paused = false
        var failed = false
        downloads(context).query(DownloadManager.Query().setFilterById(*ids.toLongArray()))
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    val soFar = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    )
                    // Guards against a negative so-far count lowering the sum.
                    done += soFar.coerceAtLeast(0)
                    when (cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    )) {
                        DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING -> pending = true
                        DownloadManager.STATUS_PAUSED -> paused = true
                        DownloadManager.STATUS_FAILED -> failed = true
                    }
                }
            }
        val now = base.copy(
            doneBytes = done,
            downloadBytes = manifest.downloadBytes,
            unpackedBytes = manifest.unpackedBytes,
            offeredVersion = manifest.version,
        )
        // One failed piece fails the whole pack. cancel removes the pieces still downloading and
        // clears "ids", so later calls report "failed" through lastProblem instead of querying again.
        if (failed) {
            cancel(context)
            lastProblem = "app.pack.failed"
            return now.copy(state = "failed", problemKey = lastProblem)
        }
        if (pending) return now.copy(state = "downloading")
        if (paused) return now.copy(state = "waiting") // paused by the download service

        // Reached only when no download is pending, paused or failed. install (or the one another
        // call runs) clears "ids" through forget, so the second status call reports unpacking or
        // takes the early return at the null-ids branch and does not recurse again.
        install(context, manifest)
        return status(context)
    }

    /** Start a download for the last offer. Null if all good, else a message key. */
    fun start(context: Context, allowMobileData: Boolean, title: String): String? {
        val (url, manifest) = offered ?: return "app.pack.failed"
        // Every name is checked before anything is enqueued, so the !! on the destination below
        // cannot fail.
        if (manifest.files.any { inside(downloadDir(context), it.name + ".gz") == null }) {
            return "app.pack.failed"
        }
        // The space is checked under filesDir because the unpacked pieces end up there; the
        // compressed downloads go to external storage.
        if (StatFs(context.filesDir.absolutePath).availableBytes < manifest.needsBytes) {
            return "app.pack.space"
        }
        // Removes any earlier downloads and their files before new ones share the same file names.
        cancel(context)
        lastProblem = null

        val dir = downloadDir(context)
        dir.mkdirs()
        val ids = manifest.files.map { file ->
            downloads(context).enqueue(
                DownloadManager.Request(Uri.parse(resolveAddress(url, file.url)))
                    .setTitle(title)
                    // finished files stay here, waiting to be unpacked and checked
                    .setDestinationUri(Uri.fromFile(inside(dir, file.name + ".gz")!!))
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE,
                    )
                    .setAllowedOverMetered(allowMobileData)
                    .setAllowedOverRoaming(false),
            )
        }
        // Kept as a comma list; status and cancel read it back.
        prefs(context).edit()
            .putString("ids", ids.joinToString(","))
            .putString("manifest", manifest.toJson())
            .putBoolean("mobile", allowMobileData)
            .apply()
        return null
    }

    /**
     * Stop, forget and clean up the downloads. The installed pack, if any,
     * stays in place.
     */
    fun cancel(context: Context) {
        val idsRaw = prefs(context).getString("ids", null)
        if (idsRaw != null) {
            val ids = idsRaw.split(",").mapNotNull { it.toLongOrNull() }
            if (ids.isNotEmpty()) downloads(context).remove(*ids.toLongArray())
        }
        forget(context)
    }

    /** Delete the installed pack. */
    fun delete(context: Context) {
        cancel(context)
        // Closed before its files are deleted.
        RoutingPack.close()
        RoutingPack.dir(context).listFiles()?.forEach { it.delete() }
        lastProblem = null
    }

    /** Record a fresh offer from one manifest check. */
    fun refreshOffer(manifestUrl: String?) {
        // A null address or a failed fetch clears the offer.
        offered = manifestUrl?.let { url ->
            fetchManifest(url)?.let { url to it }
        }
    }

    /**
     * Read and check the pack list from the service. Null if unreachable or
     * not a readable list — an update check must never break the app.
     */
    fun fetchManifest(manifestUrl: String): RoutingPackManifest? = runCatching {
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            // Asks caches for a fresh copy so a new pack version is seen.
            conn.setRequestProperty("Cache-Control", "no-cache")
            // A non-200 reply gives null; any thrown error becomes null through runCatching.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { parseRoutingPackManifest(it.readText()) }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Unpack the downloaded pieces and move them into place — but only if
     * every piece matches its SHA-256 and unpacked size — otherwise nothing
     * is changed and the old pack stays.
     */
    private fun install(context: Context, manifest: RoutingPackManifest) {
        // Tested and set together: a second status call that got here too, during or after this
        // install, leaves it to the first.
        synchronized(this) { if (unpacking || prefs(context).getString("ids", null) == null) return; unpacking = true }
        try {
            val installedDir = RoutingPack.dir(context)
            installedDir.mkdirs()
            val fresh = File(context.filesDir, "routing-new")
            // Clears leftovers from an interrupted or failed earlier install.
            fresh.deleteRecursively()
            fresh.mkdirs()

            for (file in manifest.files) {
                val source = inside(downloadDir(context), file.name + ".gz")
                val digest = MessageDigest.getInstance("SHA-256")
                val target = inside(fresh, file.name)
                // The installed-dir check also covers the later rename, which builds its target
                // path without inside.
                val ok = source != null && target != null && inside(installedDir, file.name) != null &&
                    source.inputStream().buffered(65_536).let { DigestInputStream(it, digest) }
                    .use { input ->
                        GZIPInputStream(input, 65_536).use { gunzipped ->
                            target.outputStream().buffered(65_536).use { out -> gunzipped.copyTo(out, 65_536) }
                        }
                        // The digest covers the bytes read from the downloaded .gz file, not the
                        // unpacked output; the length check covers the unpacked output. "%02x"
                        // gives two lowercase hex digits per byte (byte 0x0a gives "0a", -1 gives
                        // "ff"), so file.sha256 must be lowercase to match.
                        digest.digest().joinToString("") { "%02x".format(it) } == file.sha256 &&
                            target.length() == file.unpackedBytes
                    }
                if (!ok) {
                    fresh.deleteRecursively()
                    forget(context)
                    lastProblem = "app.pack.failed"
                    return
                }
            }

            // Every piece checked out — replace the old ones by renaming
            RoutingPack.close()
            for (file in manifest.files) {
                val target = File(installedDir, file.name)
                // The old piece is deleted first so that renameTo is not blocked by an existing
                // file.
                target.delete()
                File(fresh, file.name).renameTo(target)
            }
            // Written only after every piece has been moved.
            File(installedDir, "pack.json").writeText(manifest.toJson())
            TrafficUpdater.forget(context)
            fresh.deleteRecursively()
            forget(context)
            lastProblem = null
        } catch (e: Exception) {
            // Damaged files and the like — a bad pack is not installed
            forget(context)
            lastProblem = "app.pack.failed"
        } finally {
            unpacking = false
        }
    }

    /** The file [name] within [dir], or null if the name leads elsewhere. */
    private fun inside(dir: File, name: String): File? = runCatching {
        val base = dir.canonicalFile
        // Path.startsWith compares whole name components, so "/a/bc" is not inside "/a/b". "../x"
        // resolves outside and gives null. "" or "." resolves to dir itself and is rejected by the
        // != base test.
        File(base, name).canonicalFile.takeIf { it != base && it.toPath().startsWith(base.toPath()) }
    }.getOrNull()

    /** Remove the download records and the downloaded files. */
    private fun forget(context: Context) {
        prefs(context).edit().remove("ids").remove("manifest").apply()
        downloadDir(context).listFiles()?.forEach { it.delete() }
    }
}
