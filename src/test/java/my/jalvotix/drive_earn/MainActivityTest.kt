/*
 * Robolectric tests of MainActivity's crash, screen and device MethodChannels, used the way the
 * Dart side would use them. Most tests build a fully set-up activity and send encoded method calls
 * through the engine's DartExecutor with the call helper. They then check the decoded reply and
 * its side effect on app files, window flags or the shadow ActivityManager. The exit-reason test
 * instead seeds the shadow ActivityManager before the first start. It then starts the activity
 * twice, to show that each reported exit is written to files/crash/exits.txt only once.
 */
package my.jalvotix.drive_earn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Looper
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application Robolectric installs for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() drives the activity through create, start and resume, so the Flutter engine and its
     * channels exist before any call.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** A MethodChannel call from the Dart side; the reply, or "error …" / "not implemented". */
    private fun MainActivity.call(channel: String, method: String, args: Any? = null): Any? {
        // Stays "no reply" if no handler answers, so a missing reply shows up in the assertion
        // instead of passing as null.
        var answer: Any? = "no reply"
        // Encodes the call with the standard method codec and injects it as if Dart had sent it;
        // the callback decodes the reply envelope into exactly one of the three outcomes.
        flutterEngine!!.dartExecutor.sendFromDart(channel, StandardMethodCodec.encodeMethodCall(MethodCall(method, args))) {
            StandardMethodCodec.decodeEnvelope(it, object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
                override fun notImplemented() { answer = "not implemented" }
            })
        }
        // Replies can be posted to the main looper; idling it runs them before answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun crashChannelHandsOnTheLastCrashUntilCleared() {
        // A do-nothing default is set first, so the handler read after start is whatever the
        // activity leaves in place, and nothing is ever thrown on the test thread.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val activity = start().get()
        // Calls the handler by hand with a made-up exception, as the runtime would on an uncaught
        // crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // pending replies with a list of maps; one crash gives exactly one note of kind "crash"
        // whose stack text holds the exception class and message.
        val notes = activity.call("my.jalvotix.drive_earn/crash", "pending") as List<*>
        assertEquals(1, notes.size)
        val note = notes[0] as Map<*, *>
        assertEquals("crash", note["kind"])
        assertTrue((note["stack"] as String).contains("IllegalStateException: boom"))

        // clear replies success with null; after it pending is empty and a last-answered marker
        // file exists under files/crash.
        assertNull(activity.call("my.jalvotix.drive_earn/crash", "clear"))
        assertEquals(emptyList<Any>(), activity.call("my.jalvotix.drive_earn/crash", "pending"))
        assertTrue(File(app.filesDir, "crash/last-answered.txt").isFile)
        // Any method the channel does not know gets the notImplemented reply.
        assertEquals("not implemented", activity.call("my.jalvotix.drive_earn/crash", "other"))
    }

    @Test
    fun exitReasonsTheSystemReportsAreKeptOnce() {
        // Two past exits are given to the shadow before the activity starts: an ANR with a
        // description, and a user-requested exit without one.
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(1_000L).setDescription("input dispatching timed out").build()
        )
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_USER_REQUESTED)
                .setTimestamp(2_000L).build()
        )
        // Starting reads the reported exits and writes them to the text file checked below.
        start()
        val exits = File(app.filesDir, "crash/exits.txt")
        val text = exits.readText()
        assertTrue(text.contains("ANR (not responding)") && text.contains("input dispatching timed out"))
        assertFalse(text.contains("reason"))
        // The same exit is not read again on the next start.
        start()
        // A second start leaves the file unchanged, so exits already written are not appended
        // again.
        assertEquals(text, exits.readText())
    }

    @Test
    fun screenChannelKeepsTheScreenOnWhileAsked() {
        val activity = start().get()
        // Reads FLAG_KEEP_SCREEN_ON from the window's current attributes each time it is called.
        fun on() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // keepOn with true sets the flag and keepOn with false clears it.
        activity.call("my.jalvotix.drive_earn/screen", "keepOn", true)
        assertTrue(on())
        activity.call("my.jalvotix.drive_earn/screen", "keepOn", false)
        assertFalse(on())
        assertEquals("not implemented", activity.call("my.jalvotix.drive_earn/screen", "dim"))
    }

    @Test
    fun deviceChannelWipesLocalData() {
        val activity = start().get()
        // wipeLocalData replies true and asks ActivityManager to clear the app's user data, which
        // the shadow records.
        assertEquals(true, activity.call("my.jalvotix.drive_earn/device", "wipeLocalData"))
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }
}
