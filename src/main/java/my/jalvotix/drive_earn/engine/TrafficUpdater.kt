package my.jalvotix.drive_earn.engine

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.traffic.AppliedTraffic
import my.jalvotix.shared.traffic.PhoneTraffic
import my.jalvotix.shared.traffic.TrafficFile
import my.jalvotix.shared.traffic.TrafficTarWriter
import java.io.File
import java.io.RandomAccessFile

/**
 * The phone's traffic loop. Once a minute: read what's live from the feed, rewrite the routing
 * pack's traffic file in place, and prune anything expired.
 *
 * The rebuild happens in the pack's `traffic.tar` directly, through random access writes.
 */
internal object TrafficUpdater {
    /** Delay between two rounds of the loop. */
    private const val EVERY_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    // Kept from the last successful fetch, so a failed one prunes against where we last were.
    private var keepMinutes = 15

    private fun fileOf(raf: RandomAccessFile) = object : TrafficFile {
        override val length get() = raf.length()
        // `readFully` throws instead of returning a short array when fewer than `size` bytes
        // remain.
        override fun read(position: Long, size: Int) = ByteArray(size).also {
            raf.seek(position)
            raf.readFully(it)
        }

        override fun write(position: Long, bytes: ByteArray) {
            raf.seek(position)
            raf.write(bytes)
        }
    }

    /**
     * Reads the persisted applied state: the first line is `at`, the rest are edge ids.
     * Returns null when the file is missing or can't be parsed.
     */
    private fun load(context: Context): AppliedTraffic? = runCatching {
        val file = stateFile(context).takeIf { it.isFile } ?: return null
        val lines = file.readLines()
        // An empty file makes `first()` throw and a non-numeric first line fails `toLong()`, so
        // both give null. Non-numeric edge lines are dropped silently.
        AppliedTraffic(
            edges = lines.drop(1).mapNotNull { it.toLongOrNull() }.toSet(),
            at = lines.first().toLong(),
        )
    }.getOrNull()

    private fun save(context: Context, applied: AppliedTraffic?) {
        val file = stateFile(context)
        if (applied == null) {
            file.delete()
            return
        }
        // Same layout `load` reads: `at` on the first line, then one edge id per line.
        file.writeText((listOf(applied.at.toString()) + applied.edges.map(Long::toString)).joinToString("\n"))
    }

    private fun stateFile(context: Context) = File(RoutingPack.dir(context), "traffic-applied.txt")

    /** Drop what we tracked for the installed pack. */
    fun forget(context: Context) {
        stateFile(context).delete()
    }

    suspend fun once(context: Context, engine: DriveEngine) {
        val pack = File(RoutingPack.dir(context), "traffic.tar").takeIf { it.isFile } ?: return

        // Seconds since the epoch, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        // Null means the fetch failed: nothing new is applied, and pruning uses the last known
        // keepMinutes.
        val feed = engine.loadTrafficFeed()
        // The feed is loaded before the pack is opened, so the file is not held open while waiting
        // on it; `use` closes it even when a step throws.
        RandomAccessFile(pack, "rw").use { raf ->
            val tar = TrafficTarWriter(fileOf(raf))
            var applied = load(context)
            if (feed != null) {
                keepMinutes = feed.keepMinutes
                applied = PhoneTraffic.apply(tar, feed, RoutingPack.installedVersion(context), applied, now)
            }
            // Expiry runs on every round, even when the fetch failed. A null result deletes the
            // state file instead of writing it.
            save(context, PhoneTraffic.expire(tar, applied, keepMinutes, now))
        }
    }

    /** Idempotent - does nothing while a previously started loop is still active. */
    @Synchronized
    fun start(context: Context, engine: DriveEngine) {
        if (job?.isActive == true) return
        // The application context is kept so the endless loop never holds on to a shorter-lived
        // context.
        val app = context.applicationContext
        job = scope.launch {
            while (isActive) {
                // A failed round must not end the loop.
                runCatching {
                    TrafficUpdater.once(app, engine)
                }
                delay(EVERY_MS)
            }
        }
    }
}
