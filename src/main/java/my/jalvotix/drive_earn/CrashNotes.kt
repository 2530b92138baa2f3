package my.jalvotix.drive_earn

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** Crash notes kept as plain files in the app's `crash` folder.
 *
 *  Uncaught exceptions are written to `last.txt` as they happen; abnormal
 *  process exits reported by the system (API 30+) are collected on the next
 *  start. Both are handed to the Dart side through [pending] until [clear]. */
object CrashNotes {
    private const val BLOCK = ""
    private const val TAG = "CrashNotes"

    /** Upper bound for the size of a note file. */
    private const val MAX_FILE = 64 * 1024

    private fun device(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"

    private fun phone(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
            Build.SUPPORTED_ABIS.joinToString("/")

    private fun dir(context: Context): File = File(context.filesDir, "crash").apply { mkdirs() }

    /** Installs an uncaught-exception handler that writes `last.txt` and then
     *  passes the error on to the previous handler, and reads the exit reasons
     *  the system recorded since the last start. */
    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
                // Memory in use and the maximum heap, in megabytes.
                val runtime = Runtime.getRuntime()
                val used = (runtime.totalMemory() - runtime.freeMemory()) shr 20
                val max = runtime.maxMemory() shr 20
                File(dir(app), "last.txt").writeText(
                    ("${stamp(System.currentTimeMillis())}\n${phone()}\nthread ${thread.name}\n" +
                        "memory $used" + "" + max + "" + stack).take(MAX_FILE), Charsets.UTF_8,
                )
            }
            previous?.uncaughtException(thread, error)
        }
        runCatching { readExits(app) }
            .onFailure { t -> Log.w(TAG, "exit reasons", t) }
    }

    private fun reasonName(reason: Int): String = when (reason) {
        android.app.ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        android.app.ApplicationExitInfo.REASON_CRASH -> "CRASH (an exception)"
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE (native code, see the trace)"
        android.app.ApplicationExitInfo.REASON_ANR -> "ANR (not responding)"
        android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        else -> "reason $reason"
    }

    /** Reads the process exit reasons newer than the last one seen.
     *
     *  Every new crash, native crash, ANR or initialization failure is
     *  prepended to `exits.txt`. Those worth reporting are also appended to
     *  `pending-exits.txt` for [pending]; a plain crash is skipped there when
     *  `last.txt` already holds it. The newest timestamp is remembered so the
     *  same exits are not read again. */
    private fun readExits(app: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        val prefs =
            app.getSharedPreferences("crash_notes", Context.MODE_PRIVATE)
        val seen = prefs.getLong("seen", 0L)
        val am = app.getSystemService(android.app.ActivityManager::class.java)
        val fresh = am.getHistoricalProcessExitReasons(app.packageName, 0, 0)
            .filterTo(mutableListOf()) {
                it.timestamp > seen && setOf(
                    android.app.ApplicationExitInfo.REASON_CRASH, android.app.ApplicationExitInfo.REASON_CRASH_NATIVE,
                    android.app.ApplicationExitInfo.REASON_ANR, android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ).contains(it.reason)
            }
        if (fresh.isEmpty()) return

        val store = File(dir(app), "exits.txt")
        val old = if (store.isFile) {
            val t = store.readText()
            t.substring(t.length - minOf(32 * 1024, t.length))
        } else ""
        val out = StringBuilder()
        val pendingOut = StringBuilder()
        // Set when the uncaught-exception handler has already written last.txt.
        val hadUncaughtCrash = File(dir(app), "last.txt").isFile
        for (e in fresh) {
            out.append(stamp(e.timestamp)).append("  ").append(reasonName(e.reason)).append("  ")
                .append(e.description ?: "")
                .append("  importance ").append(e.importance).append("  memory ")
                .append(e.pss / 1024).append("")
                .append(phone()).append('\n')
            if (e.reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE || e.reason == android.app.ApplicationExitInfo.REASON_ANR) {
                // Native crashes and ANRs come with a trace; keep its beginning.
                runCatching {
                    e.traceInputStream?.use { out.append(it.readBytes().toString(Charsets.UTF_8).take(6_000)).append('\n') }
                }
            }
            out.append("----\n")
            Log.w(TAG, "last run ended: ${reasonName(e.reason)} ${e.description ?: ""}")
            val kind = when (e.reason) {
                android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                android.app.ApplicationExitInfo.REASON_ANR -> ""
                android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "start"
                android.app.ApplicationExitInfo.REASON_CRASH ->
                    if (hadUncaughtCrash) null else "crash"
                else -> null
            } ?: continue
            // The trace if there is one, else the system's description, else the kind.
            val cause = buildString {
                if (e.reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE || e.reason == android.app.ApplicationExitInfo.REASON_ANR) {
                    runCatching {
                        e.traceInputStream?.use {
                            append(it.readBytes().toString(Charsets.UTF_8).take(6_000))
                        }
                    }
                }
            }.ifBlank { e.description ?: kind }
            if (pendingOut.isNotEmpty()) pendingOut.append(BLOCK)
            pendingOut.append(kind).append('\n')
                .append(stamp(e.timestamp)).append('\n')
                .append(device()).append('\n')
                .append(cause)
        }
        if (pendingOut.isNotEmpty()) {
            val pending = File(dir(app), "pending-exits.txt")
            pending.writeText((if (pending.isFile) pending.readText(Charsets.UTF_8) + BLOCK else "") + pendingOut.toString())
        }
        // New entries first, followed by the tail of the older ones.
        val merged = (out.toString() + old).take(MAX_FILE)
        store.writeText(merged)
        prefs.edit().putLong("seen", fresh.maxOf { it.timestamp }).apply()
    }

    /** The notes not yet answered: the last uncaught exception and the
     *  pending exits, each as a map with kind, stamp, device and stack. */
    fun pending(context: Context): List<Map<String, String>> {
        val out = ArrayList<Map<String, String>>()
        val last = File(dir(context), "last.txt")
        if (last.isFile) {
            val text = last.readText(Charsets.UTF_8)
            val parts = text.substringBefore("\n\n").split('\n')
            out += mapOf(
                "kind" to "crash",
                "stamp" to (parts.getOrNull(0) ?: ""),
                "device" to device(),
                "stack" to text.replace("\n\n", ""),
            )
        }
        val pending = File(dir(context), "pending-exits.txt")
        if (pending.isFile) {
            pending.readText(Charsets.UTF_8).split(BLOCK).forEach { block ->
                val parts = block.split('\n', limit = 4)
                if (parts.size >= 4 && parts[0].isNotBlank()) {
                    out += mapOf("kind" to parts[0], "stamp" to parts[1], "device" to device(), "stack" to parts[3])
                }
            }
        }
        return out
    }

    /** Marks the notes as answered: `last.txt` is kept as
     *  `last-answered.txt`, the pending exits are deleted. */
    fun clear(context: Context) {
        val dir = dir(context)
        val last = File(dir, "last.txt")
        if (last.isFile) last.renameTo(File(dir, "last-answered.txt"))
        File(dir, "pending-exits.txt").delete()
    }

    private fun stamp(ms: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(ms))
}
