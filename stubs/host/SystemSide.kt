// Stand-in for the phone's system side, for the start under Robolectric, which only records what
// the app hands to the system: each step of the caller answers permission dialogs with the grants
// in force, starts the speech engine of each new TextToSpeech and prints what it speaks, fetches
// queued downloads over HTTP into their destinations, prints the activities the app starts and
// answers the document picker, deletes the app's data when it asks for that, and prints the
// window's keep-screen-on flag when it changes.
package host

import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

class SystemSide(private val activity: Activity, private val out: PrintStream) {
    private val shadow = shadowOf(activity)
    /** Answers for the document pickers: a file's path, or "cancel". */
    private val picks = ArrayDeque<String>()
    /** A document picker that is open and not answered yet. */
    private var picker: Intent? = null
    private var tts: TextToSpeech? = null
    private var spoken = 0
    private val fetching = HashSet<Long>()
    private var wipes = 0
    private var keepOn = keepOn()

    init {
        // The phone's voices: English, and the languages of the phone's list.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        val phone = LocaleList.getDefault()
        for (i in 0 until phone.size()) ShadowTextToSpeech.addLanguageAvailability(Locale(phone[i].language))
    }

    fun step() {
        activities()
        speech()
        downloads()
        wipe()
        window()
    }

    /** The user's answer to the open document picker, or to the next one the app opens. */
    fun pick(answer: String) {
        picks.addLast(answer)
        answerPicker()
    }

    private fun activities() {
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            when (intent.action) {
                PackageManager.ACTION_REQUEST_PERMISSIONS -> answerPermissions(intent)
                Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT -> {
                    out.println("~ activity ${show(intent)}")
                    picker = intent
                    answerPicker()
                }
                else -> out.println("~ activity ${show(intent)}")
            }
        }
    }

    /** The permission dialog: what is granted stays granted, the rest is refused. */
    private fun answerPermissions(request: Intent) {
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
        val grants = names.map { activity.checkSelfPermission(it) }.toIntArray()
        out.println("~ permission dialog: " + names.indices.joinToString(", ") {
            names[it].removePrefix("android.permission.") + if (grants[it] == PackageManager.PERMISSION_GRANTED) " granted" else " refused"
        })
        val result = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants)
        shadow.receiveResult(request, Activity.RESULT_OK, result)
    }

    private fun answerPicker() {
        val open = picker ?: return
        val answer = picks.removeFirstOrNull() ?: return
        picker = null
        if (answer == "cancel") {
            out.println("~ picker cancelled")
            shadow.receiveResult(open, Activity.RESULT_CANCELED, null)
        } else {
            val uri = Uri.fromFile(File(answer).absoluteFile)
            out.println("~ picked $uri")
            shadow.receiveResult(open, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** The speech engine: each new TextToSpeech is ready at once; what it speaks is printed. */
    private fun speech() {
        val last = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (last != null && last !== tts) {
            tts = last
            spoken = 0
            shadowOf(last).onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        // Read while the app may speak from another thread: a clash is read again next step.
        val said = tts?.let { runCatching { shadowOf(it).spokenTextList }.getOrNull() } ?: return
        for (text in said.drop(spoken)) out.println("~ speak $text")
        spoken = said.size
    }

    /** The download service: fetches each newly queued request, apart from the app. */
    private fun downloads() {
        val queued = synchronized(ShadowDownloadManager::class.java) {
            HashMap(ReflectionHelpers.getStaticField<Map<Long, DownloadManager.Request>>(ShadowDownloadManager::class.java, "requestMap"))
        }
        for ((id, request) in queued) {
            if (fetching.add(id)) thread(isDaemon = true, name = "download-$id") { fetch(id, shadowOf(request)) }
        }
    }

    private fun fetch(id: Long, r: ShadowDownloadManager.ShadowRequest) {
        r.status = DownloadManager.STATUS_RUNNING
        val file = r.destination?.path?.let(::File) ?: File(activity.cacheDir, "download-$id")
        val problem = runCatching {
            val conn = URL(r.uri.toString()).openConnection() as HttpURLConnection
            try {
                r.requestHeaders.forEach { conn.setRequestProperty(it.first, it.second) }
                if (conn.responseCode >= 400) return@runCatching "HTTP ${conn.responseCode}"
                r.totalSize = conn.contentLengthLong
                file.parentFile?.mkdirs()
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, n)
                            r.bytesSoFar += n
                        }
                    }
                }
                null
            } finally {
                conn.disconnect()
            }
        }.getOrElse { it.toString() }
        r.status = if (problem == null) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        out.println("~ download $id ${r.uri}: " + (problem ?: "${r.bytesSoFar} bytes into $file"))
    }

    /** Clearing the app's data, as the system does: files, preferences, databases and caches. */
    private fun wipe() {
        val pm = Shadow.extract<ShadowApplicationPackageManager>(activity.packageManager)
        val asked = pm.clearedApplicationUserDataPackages.count { it == activity.packageName }
        if (asked == wipes) return
        wipes = asked
        // Preferences through their open instances too, so none keeps the old values in memory.
        File(activity.dataDir, "shared_prefs").list()?.forEach {
            activity.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
        }
        activity.databaseList().forEach { activity.deleteDatabase(it) }
        val dirs = listOf(activity.dataDir) + activity.getExternalFilesDirs(null).mapNotNull { it?.parentFile }
        val gone = dirs.sumOf { dir -> dir.listFiles()?.sumOf { f -> f.walkBottomUp().count { it.delete() } } ?: 0 }
        out.println("~ app data cleared: $gone files and folders deleted")
    }

    private fun keepOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    private fun window() {
        val on = keepOn()
        if (on != keepOn) out.println("~ window keepScreenOn $on")
        keepOn = on
    }

    private fun show(intent: Intent): String = listOfNotNull(
        intent.action, intent.type?.let { "type $it" }, intent.data?.let { "data $it" },
        intent.extras?.let { "extras ${show(it)}" },
    ).joinToString(" ")

    @Suppress("DEPRECATION")
    private fun show(extras: Bundle): String = extras.keySet().joinToString(", ", "{", "}") { key ->
        val v = extras.get(key)
        "$key: " + when (v) {
            is Intent -> "(${show(v)})"
            is Bundle -> show(v)
            is Array<*> -> v.contentToString()
            else -> v.toString()
        }
    }
}
