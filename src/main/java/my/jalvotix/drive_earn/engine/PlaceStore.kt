package my.jalvotix.drive_earn.engine

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.net.resolveAddress
import my.jalvotix.shared.places.PlacePack
import my.jalvotix.shared.places.PlacePacks
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Paket tempat pada perangkat.
 *
 * Paket disimpan di `places/<sha256>.json` dan dimuat turun mengikut manifest
 * (`packsFor` memilih yang meliputi kedudukan terakhir). Yang tidak lagi
 * disebut dalam manifest dipadam; yang rosak tidak disimpan.
 */
object PlaceStore {

    private const val TAG = "PlaceStore"

    /** Paket lebih besar daripada ini menunggu rangkaian tidak bermeter. */
    private const val MOBILE_MAX_BYTES = 25L * 1024 * 1024

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "places").apply { mkdirs() }

    private fun get(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        return try {
            // A non-200 reply throws IllegalStateException, which `refresh` catches like a network
            // error.
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            conn.inputStream.use { it.readBytes() }
        } finally { conn.disconnect() }
    }

    /** Hanya fail `.json` ialah paket yang lengkap. */
    private fun isJsonFileForUpdate(file: File): Boolean =
        file.name.endsWith(".json")

    private fun isJsonFileForRead(file: File): Boolean =
        file.name.endsWith(".json")

    /**
     * Muat semua paket yang disimpan. Yang rosak dilangkau (yang lain masih
     * termuat).
     */
    internal fun read(ctx: Context): PlacePack =
        PlacePack(
            dir(ctx).listFiles { file -> isJsonFileForRead(file) }.orEmpty().mapNotNull { file ->
                try {
                    PlacePacks.parsePack(file.readText())
                } catch (error: Throwable) {
                    Log.w(TAG, "${file.name}: not loaded (${error.javaClass.simpleName})")
                    null
                }
            },
        )

    /** Kedudukan terakhir yang paling baharu daripada mana-mana penyedia; null tanpa izin. */
    private fun lastPosition(ctx: Context): LatLon? =
        try {
            val lm = ctx.getSystemService(LocationManager::class.java)
            lm.getProviders(true)
                .mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { LatLon(it.latitude, it.longitude) }
        } catch (_: SecurityException) {
            // Null here sends `update` to its kept-pack fallback.
            null
        }

    /** true kalau rangkaian aktif bermeter. */
    private fun metered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        return cm.isActiveNetworkMetered
    }

    /** true kalau ada yang ditukar (untuk muat semula). Lempar kalau rangkaian jatuh. */
    internal fun update(ctx: Context, manifestUrl: String): Boolean {
        val manifest = PlacePacks.parseManifest(get(manifestUrl).decodeToString())
        // Returning here also skips the removal step below, so an empty manifest leaves every kept
        // pack in place.
        if (manifest.isEmpty()) return false   // manifest kosong: tiada perubahan
        val have = dir(ctx).listFiles { file -> isJsonFileForUpdate(file) }
            .orEmpty()
            .map { it.name.substringBefore(".") }
            .toSet()

        // Ada kedudukan → paket yang meliputinya. Tiada kedudukan → yang sudah
        // disimpan, atau paket pertama dalam manifest.
        val last = lastPosition(ctx)
        val chosen = when {
            last != null -> PlacePacks.packsFor(manifest, listOf(last))
            else -> {
                // Kept packs are skipped in the download loop, so without a position only the
                // first manifest entry can be fetched, and only when nothing is kept yet.
                val kept = manifest.filter { it.sha256 in have }
                kept.ifEmpty { manifest.take(1) }
            }
        }
        // A position outside every pack leaves only kept entries here, so nothing new is
        // downloaded.
        val toFetch = chosen.ifEmpty { manifest.filter { it.sha256 in have } }

        var changed = false
        for (entry in toFetch) {
            if (entry.sha256 in have) continue
            // A skipped pack is still not in `have`, so the next update tries it again.
            if (entry.bytes > MOBILE_MAX_BYTES && metered(ctx)) {
                Log.i(TAG, "${entry.id}: waits for Wi-Fi")
                continue
            }
            val packUrl = resolveAddress(manifestUrl, entry.file)
            val raw = get(packUrl)
            val digest = MessageDigest.getInstance("SHA-256").digest(raw)
                .joinToString("") { "%02x".format(it) }
            // Both checks must pass. The stored name is then the verified digest, so a `.json`
            // name in `have` always matches its content.
            if (digest != entry.sha256 || PlacePacks.parsePack(raw.decodeToString()) == null) {
                Log.w(TAG, "${entry.id}: damaged, not kept")
                continue
            }
            // `.part` biar separuh jalan tak pernah dipakai indeks.
            File(dir(ctx), "${entry.sha256}.part").writeBytes(raw)
            // Only after this rename do `read` and the `have` set see the pack.
            File(dir(ctx), "${entry.sha256}.part").renameTo(File(dir(ctx), "${entry.sha256}.json"))
            Log.i(TAG, "${entry.id}: ${raw.size} bytes kept")
            changed = true
        }

        // Buang yang tak disebut lagi, termasuk `.part` tertinggal.
        val keep = manifest.map { it.sha256 }.toSet()
        dir(ctx).listFiles().orEmpty()
            .filter {
                val base = it.name.substringBefore(".")
                base !in keep || it.name.endsWith(".part")
            }
            .forEach { it.delete(); changed = true }
        return changed
    }

    /**
     * Baca paket yang disimpan (pada IO), kemudian pasang ke dalam [engine]
     * pada Main.
     */
    suspend fun loadKept(context: Context, engine: DriveEngine) {
        val kept = withContext(Dispatchers.IO) { read(context) }
        withContext(Dispatchers.Main) { engine.setPlacePack(kept) }
    }

    /**
     * Semak manifest dan muat turun yang perlu; muat semula ke [engine] hanya
     * bila ada yang berubah. Ralat rangkaian dilog, tidak dilempar.
     */
    suspend fun refresh(
        context: Context,
        engine: DriveEngine,
        baseUrl: String,
        manifest: String,
    ) {
        val changed = withContext(Dispatchers.IO) {
            try {
                update(context, resolveAddress(baseUrl, manifest))
            } catch (e: Throwable) {
                Log.i(TAG, "places not checked: ${e.message}")
                false
            }
        }
        // A failed check also arrives here as false, so the engine keeps its current packs.
        if (!changed) return
        loadKept(context, engine)
    }
}
