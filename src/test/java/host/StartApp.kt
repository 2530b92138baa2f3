package host

import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import earnserver.EarnServer
import java.io.File
import my.jalvotix.drive_earn.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowStatFs
import standin.NavService

/**
 * The start: MainActivity under Robolectric (the host here), with the Flutter stand-in and the
 * stand-in servers on loopback, driven by the Dart-side caller from the file of calls named by
 * -Dcalls=FILE (README). The navigation service holds the data of -Dnav.data (examples/nav), asks
 * for the token -Dnav.token (start-token; `$TOKEN` in the calls) and offers the on-phone routing
 * mode -Dnav.mode (off); the earning server serves the capture config of -Dearn.config
 * (examples/earn/config.json). Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val nav = NavService(System.getProperty("nav.token") ?: "start-token")
            .apply { onPhoneMode = System.getProperty("nav.mode") ?: "off" }
            .load(File(System.getProperty("nav.data") ?: "examples/nav")).start()
        val earn = EarnServer(File(System.getProperty("earn.config") ?: "examples/earn/config.json").readText()).start()
        try {
            // A phone with a camera and room to record (4 KiB blocks, 4 GB free); Phone gives it 6 GB
            // of memory (the mid tier that on-phone routing needs).
            val app = RuntimeEnvironment.getApplication()
            Phone.setUp(app) // network, memory, battery, sensors
            shadowOf(app.getSystemService(CameraManager::class.java))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
            ShadowStatFs.registerStats(app.filesDir, 2_000_000, 1_000_000, 1_000_000)
            // The system creates the app's providers before the activity: WorkManager and ML Kit start there.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "my.jalvotix.drive_earn.androidx-startup")
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "my.jalvotix.drive_earn.mlkitinitprovider")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            println("nav service: ${nav.url}\nearning server: ${earn.url}")
            val calls = System.getProperty("calls")?.takeIf { it.isNotEmpty() }
                ?: error("name a file of calls: -Dcalls=FILE")
            DartCaller(activity.get(), activity.get().flutterEngine!!, System.out, mapOf("NAV" to nav.url, "EARN" to earn.url, "TOKEN" to nav.token))
                .run(File(calls).readLines().asSequence())
            activity.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            nav.stop()
            earn.stop()
        }
    }
}
