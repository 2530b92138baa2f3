package my.jalvotix.drive_earn.dashcam

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs

/** The dashcam jobs from the Dart side, through DashcamBridge as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class DashcamBridgeTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: FlutterActivity
    private lateinit var engine: FlutterEngine
    private lateinit var bridge: DashcamBridge
    private val codec = DashcamApiPigeonCodec()
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private var service: ServiceController<DashcamService>? = null

    @Before
    fun setUp() {
        host.AndroidKeyStoreProvider.install()
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        engine = activity.flutterEngine!!
        bridge = DashcamBridge(activity, engine.dartExecutor.binaryMessenger, engine.renderer)
        engine.dartExecutor.dartSide = DartExecutor.DartSide { channel, message, reply ->
            events += channel.substringAfterLast('.') to (codec.decodeMessage(message) as? List<*>)?.firstOrNull()
            reply.reply(codec.encodeMessage(emptyList<Any?>()))
        }
        DashcamHub.setUiVisible(true)
    }

    @After
    fun tearDown() {
        DashcamHub.setUiVisible(false)
        bridge.dispose()
        service?.destroy()
        idle()
    }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Lets the app's background threads (recorder, capture, IO) hand their work back to main. */
    private fun settle(rounds: Int = 20) = repeat(rounds) { Thread.sleep(20); idle() }

    /** One Pigeon call from the Dart side; returns the reply list. */
    private fun call(method: String, vararg args: Any?): List<Any?> {
        var out: List<Any?>? = null
        engine.dartExecutor.sendFromDart(
            "dev.flutter.pigeon.drive_earn.DashcamHostApi.$method",
            codec.encodeMessage(listOf(*args)),
            BinaryMessenger.BinaryReply { out = codec.decodeMessage(it) as List<Any?> },
        )
        var n = 0
        while (out == null && n++ < 200) settle(1)
        return out ?: error("no reply to $method")
    }

    private fun result(method: String, vararg args: Any?): Any? = call(method, *args).also {
        assertEquals("$method: $it", 1, it.size)
    }[0]

    /** The system's part: the service the bridge asked for is created and handed its intent. */
    private fun runStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService ?: return
        val c = service ?: Robolectric.buildService(DashcamService::class.java, intent).create().also { service = it }
        c.withIntent(intent).startCommand(0, 1)
        settle()
    }

    /** Waits for an event the app sends from a background thread. */
    private fun awaitEvent(name: String): Any? {
        var n = 0
        while (events.none { it.first == name } && n++ < 250) settle(1)
        return events.last { it.first == name }.second
    }

    private fun status() = result("status") as DashcamStatus

    @Test
    fun loopRecordingWritesSegmentsRecyclesThemAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        result("saveSettings", """{"segmentSeconds": 60, "markTime": false}""")
        assertNull(result("start"))
        runStartedService()
        assertTrue(status().recording)
        // The segment rotates after a minute; the next one starts on its own.
        idle(60_000); settle()
        val footage = result("footage") as List<*>
        assertEquals(1, footage.size)
        val first = footage[0] as Footage
        assertTrue(File(first.path).length() > 0)
        assertEquals(first.bytes, result("usedBytes"))
        awaitEvent("onFootageChanged")
        result("stop"); settle()
        assertEquals(false, status().recording)
        assertEquals(2, (result("footage") as List<*>).size)
        assertTrue(events.any { it.first == "onStatus" && (it.second as DashcamStatus).recording })
    }
}
