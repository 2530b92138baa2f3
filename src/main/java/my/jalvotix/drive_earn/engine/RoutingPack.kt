package my.jalvotix.drive_earn.engine

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import my.jalvotix.shared.net.PhoneRouter
import my.jalvotix.shared.net.PhoneRouterError
import org.json.JSONObject
import com.jalvorix.valhalla.ValhallaEngine
import com.jalvorix.valhalla.ValhallaException
import com.squareup.moshi.JsonDataException

/**
 * The downloadable routing pack on this phone: `valhalla_tiles.tar` and an optional
 * `traffic.tar` side by side in the app's `routing/` files directory. Valhalla's
 * config is the `valhalla.template.json` asset with `@DIR@` replaced by that directory.
 */
object RoutingPack {
    /** The config template's asset path. */
    private const val TEMPLATE = "routing/valhalla.template.json"

    fun dir(context: Context): File = File(context.filesDir, "routing")

    /** The tile pack tar Valhalla reads. */
    private fun tiles(context: Context): File = File(dir(context), "valhalla_tiles.tar")

    /** Ready to route — a non-empty tile pack is on the phone. */
    fun present(context: Context): Boolean = tiles(context).let { it.isFile && it.length() > 0 }

    /** The installed pack's version: the `pack.json` stamp's version, or the tile tar's date. */
    fun installedVersion(context: Context): String? {
        if (!present(context)) return null
        val stamp = File(dir(context), "pack.json")
        if (stamp.isFile) {
            // A missing, unreadable or empty version falls back to the tile tar's date.
            runCatching { JSONObject(stamp.readText()).optString("version") }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(tiles(context).lastModified()))
    }

    /** Does this phone's tier reach the required one? Unknown tiers count as low; the requirement is at least mid. */
    fun allowed(tier: String, minTier: String): Boolean {
        val tiers = listOf("low", "mid", "high")
        // An unknown tier gives index -1, raised to 0, so it ranks as low.
        val mine = tiers.indexOf(tier).coerceAtLeast(0)
        // An unknown or "low" requirement is raised to mid, so a low phone is never allowed.
        // Example: allowed("low", "low") is false and allowed("high", "low") is true.
        val need = tiers.indexOf(minTier).coerceAtLeast(1)
        return mine >= need
    }

    /** This phone's tier by total memory: low (<4.5 GB) · mid (<7 GB) · high. */
    fun tier(context: Context): String {
        val info = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java).getMemoryInfo(info)
        // Bytes over 2^30, so 6 GiB of total memory is 6.0 and gives "mid".
        val gb = info.totalMem / 1_073_741_824.0
        return when {
            gb < 4.5 -> "low"
            gb < 7.0 -> "mid"
            else -> "high"
        }
    }

    /** The bytes taken by the `.tar` files directly under `routing/`. */
    fun sizeOnPhone(context: Context): Long =
        (dir(context).listFiles() ?: emptyArray()).filter { it.name.endsWith(".tar") }.sumOf { it.length() }

    private var router: PackRouter? = null

    /** The router, or null without a pack. */
    @Synchronized
    fun router(context: Context): PhoneRouter? = if (present(context)) {
        // Cached on the application context and reused until close. It stays cached when the pack
        // is removed, but it is then never handed out.
        router ?: PackRouter(context.applicationContext).also { router = it }
    } else {
        null
    }

    @Synchronized
    fun close() {
        // Dropping the router makes the next router() build a fresh one on the current pack.
        router?.close()
        router = null
    }

    /** Valhalla on the phone's own pack. */
    class PackRouter(private val context: Context) : PhoneRouter {
        @Volatile private var valhalla: ValhallaEngine? = null

        /** Writes `valhalla.json` from the template on first use and opens Valhalla on it. */
        private fun open(): ValhallaEngine = valhalla ?: synchronized(this) {
            valhalla ?: run {
                val dir = dir(context)
                val traffic = File(dir, "traffic.tar")
                val config = context.assets.open(TEMPLATE)
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("@DIR@/traffic.tar", if (traffic.isFile) "@DIR@/traffic.tar" else "")
                    .replace("@DIR@", dir.absolutePath)
                // Rewritten on every open, so a changed traffic.tar or directory shows up after
                // close.
                val configFile = File(dir, "valhalla.json").apply { writeText(config) }
                ValhallaEngine(configFile.absolutePath).also { valhalla = it }
            }
        }

        // Valhalla failures surface as PhoneRouterError, carrying the "code=N" number from the message when present.
        private fun ask(question: (ValhallaEngine) -> String): String =
            try {
                question(open())
            } catch (e: ValhallaException) {
                throw PhoneRouterError(
                    Regex("""code=(\d+)""").find(e.message ?: "")?.groupValues?.get(1)?.toIntOrNull(),
                    e.message,
                )
            } catch (e: RuntimeException) {
                // Other runtime failures carry no code.
                throw PhoneRouterError(null, e.message)
            }

        override fun route(requestJson: String): String =
            ask { engine ->
                val bridge = engine.bridge
                val response = bridge.call(requestJson, bridge.valhallaKotlin::route)
                // A response that decodes as an error means Valhalla refused the request.
                val error = try {
                    engine.errorAdapter.fromJson(response)
                } catch (e: JsonDataException) {
                    // A response that doesn't decode as an error counts as success.
                    null
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    // Thrown inside ask's try, so callers get it as a PhoneRouterError.
                    throw ValhallaException(error.toString(), null)
                }
                response
            }

        override fun traceAttributes(requestJson: String): String =
            ask { engine ->
                val bridge = engine.bridge
                val response = bridge.call(requestJson, bridge.valhallaKotlin::traceAttributes)
                // A response that decodes as an error means Valhalla refused the request.
                val error = try {
                    engine.errorAdapter.fromJson(response)
                } catch (e: JsonDataException) {
                    null
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    throw ValhallaException(error.toString(), null)
                }
                response
            }

        @Synchronized
        fun close() {
            // Close failures are ignored. Nulling the engine makes the next request reopen it and
            // rewrite the config.
            runCatching { valhalla?.close() }
            valhalla = null
        }
    }
}
