/*
 * Robolectric tests of the earning session through its Pigeon host API, with an EarnServer per
 * test instance receiving the uploads. startApp rebuilds what a new process would have. It waits
 * for config fetches, clears the WorkManager and androidx.startup singletons by reflection and
 * runs the startup provider. It grants location and camera, adds a camera and sets storage,
 * battery and an unmetered network. Finally it builds MainActivity under the hub's upload lock,
 * with the hub's app cleared. Events sent on EarnSessionEvents channels are recorded, and call
 * sends a message and turns the looper until a reply arrives. Uploads run as the unique works
 * "earn-upload" and "earn-upload-wifi", which runUploads and stop poll until none is running.
 */
package my.jalvotix.drive_earn.earn

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import earnserver.EarnServer
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import java.time.Duration
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import my.jalvotix.drive_earn.MainActivity
import my.jalvotix.drive_earn.dashcam.DashcamApiPigeonCodec
import my.jalvotix.drive_earn.dashcam.DashcamHub
import my.jalvotix.drive_earn.dashcam.DashcamService
import my.jalvotix.drive_earn.engine.EngineApiPigeonCodec
import my.jalvotix.drive_earn.engine.RoutePrefs
import standin.NavService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** The earning jobs from the Dart side, through EarnSessionBridge as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class EarnSessionBridgeTest {
    /**
     * Each test instance starts its own server, stopped in stop().
     */
    private val server = EarnServer().start()
    private val codec = EarnSessionApiPigeonCodec()
    private val events = mutableListOf<Pair<String, Any?>>()
    private lateinit var app: Application
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var dart: DartExecutor

    @Before
    fun startApp() {
        // A fresh process: the hub, WorkManager and androidx.startup keep process-wide state. The last test's
        // config fetches end first, so none lands in this one.
        configFetched()
        // Clearing both static instances makes WorkManager initialize again for this test's
        // application.
        for (f in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        // Clearing the startup singleton lets the provider below run its initializers again.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        app = RuntimeEnvironment.getApplication()
        // What the system does with the manifest's provider before the app runs.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "my.jalvotix.drive_earn.androidx-startup")
        // Granted before the activity exists, so the first blocker checks already see location and
        // camera allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        // Battery at 80 % and 30 °C, below any heat limit the tests set.
        battery(80, 30)
        network(unmetered = true)
        // An upload run of the last test may still be going, or about to load the hub from its app on a WorkManager
        // thread (then the hub would read that app's storage, permissions and preferences). Under the hub's upload
        // lock it ends first, or finds the hub already installed by this activity.
        val sending = EarnSessionHub::class.java.getDeclaredField("sending").apply { isAccessible = true }.get(EarnSessionHub) as ReentrantLock
        // Holding the hub's upload lock makes a running upload finish first, or find the hub
        // already installed by this activity.
        sending.withLock {
            // With the hub's app cleared, the new activity installs the current application in it.
            EarnSessionHub::class.java.getDeclaredField("app").apply { isAccessible = true }.set(EarnSessionHub, null)
            activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        }
        dart = activity.get().flutterEngine!!.dartExecutor
        dart.dartSide = DartExecutor.DartSide { channel, message, reply ->
            if (".EarnSessionEvents." in channel) events += channel.substringAfterLast('.') to (codec.decodeMessage(message) as List<*>)[0]
            // A list holding one null is an empty Pigeon success, so the app's send completes.
            reply.reply(codec.encodeMessage(listOf(null)))
        }
    }

    @After
    fun stop() {
        // Some tests destroy the activity themselves, so it is only taken down when still alive.
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        // Nothing of this run's work may go on into the next test's "process".
        val wm = WorkManager.getInstance(app)
        wm.cancelAllWork()
        // After cancelling, waits until no run of either unique work is still RUNNING.
        while (listOf("earn-upload", "earn-upload-wifi").flatMap { wm.getWorkInfosForUniqueWork(it).get() }
                .any { it.state == WorkInfo.State.RUNNING }
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        server.stop()
    }

    /**
     * Level 80 of scale 100 means 80 %; temperature is sent in tenths of a degree.
     */
    private fun battery(pct: Int, celsius: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pct)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, celsius * 10),
    )

    /**
     * Connected adds INTERNET and VALIDATED and unmetered adds NOT_METERED, so network(connected =
     * false) leaves no capabilities and network(unmetered = false) gives a metered connection.
     */
    private fun network(unmetered: Boolean = true, connected: Boolean = true) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (connected) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Set on the active network, which is what the app reads.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A Pigeon call from Dart to [api]; the reply's list. */
    private fun call(method: String, vararg args: Any?, api: String = "EarnSessionHostApi", c: StandardMessageCodec = codec): List<*> {
        var out: List<*>? = null
        dart.sendFromDart("dev.flutter.pigeon.drive_earn.$api.$method", c.encodeMessage(args.toList())) { out = c.decodeMessage(it) as List<*> }
        shadowOf(Looper.getMainLooper()).idle()
        // Each round moves the main clock 100 ms and sleeps 5 ms of real time, repeating until a
        // reply arrives.
        while (out == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(5) }
        return out!!
    }

    /**
     * single() requires a one-element success reply.
     */
    private fun value(method: String, vararg args: Any?): Any? = call(method, *args).single()

    /**
     * Sends to the engine's host API with its own codec and returns the first element.
     */
    private fun engine(method: String, vararg args: Any?): Any? = call(method, *args, api = "EngineHostApi", c = EngineApiPigeonCodec())[0]

    /**
     * Sends to the dashcam's host API with its own codec and returns the whole reply list.
     */
    private fun dashcam(method: String) = call(method, api = "DashcamHostApi", c = DashcamApiPigeonCodec())

    /** Lets WorkManager run the upload jobs, retries included (the main clock moves a second a round), until the queue is empty. */
    private fun runUploads(done: () -> Boolean = { EarnSessionHub.counts().waiting == 0L }) {
        val wm = WorkManager.getInstance(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // At most 1500 rounds, each adding one second to the main clock, so delayed retries fall
        // due.
        repeat(1_500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Each round re-sends the current capabilities to every registered callback, as a
            // network change would.
            shadowOf(cm).networkCallbacks.forEach { cb ->
                cm.activeNetwork?.let { cb.onCapabilitiesChanged(it, cm.getNetworkCapabilities(it)!!) }
            }
            val running = listOf("earn-upload", "earn-upload-wifi").flatMap { wm.getWorkInfosForUniqueWork(it).get() }
                .any { it.state == WorkInfo.State.RUNNING }
            // Ends only when no upload runs and done() holds; by default that is when nothing
            // waits in the queue.
            if (!running && done()) return
            Thread.sleep(20)
        }
        throw AssertionError("uploads did not finish")
    }

    @Test
    fun sessionRunsFromStartToEndAndItsUploadsArrive() {
        // Gives the server address, token "tok" and device id "dev-1".
        call("setAccess", server.url, "tok", "dev-1")
        network(connected = false) // the drive goes offline; its uploads go once back online
        // With all three flags true and everything granted, nothing blocks a start.
        assertEquals(emptyList<String>(), value("blockers", true, true, true))
        val started = value("start", "s1", true, true) as EarnStartResult
        assertEquals(EarnStartResult("started", "s1", emptyList()), started)
        // A second start while s1 is active is refused as already_active.
        assertEquals("already_active", (value("start", "s2", true, true) as EarnStartResult).result)
        // A simulated drive's made-up positions are no GPS; the phone's location feeds the session its fixes.
        val nav = NavService().start()
        engine("configureService", nav.url, "")
        val route = engine("routeTo", 3.10, 101.60, 3.12, 101.62, RoutePrefs("car", "balanced", "car", false, false, false, false), 0L, emptyList<Double>())
        engine("startSimulation", route, 3600.0)
        // Sixty steps of 100 ms give the simulated route six seconds of the main clock.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        engine("stop")
        nav.stop()
        assertEquals(0L, (value("status") as EarnSessionStatus).gpsPoints)
        // Twenty fixes, 10 ms of real time apart.
        drive(20, 10)
        val live = value("status") as EarnSessionStatus
        assertTrue(live.gpsPoints >= 2)
        assertEquals(listOf("active", "s1", true), listOf(live.state, live.sessionId, live.earning))
        assertTrue(events.any { it.first == "onStatus" && (it.second as EarnSessionStatus).sessionId == "s1" })
        // Ending leaves upload_pending with three items queued, matching the three records checked
        // on the server below: the session, the GPS batch and the end.
        val ended = value("end") as EarnSessionStatus
        assertEquals("upload_pending", ended.state)
        assertEquals(3L, (value("uploads") as EarnUploadCounts).waiting)

        network()
        runUploads()
        assertEquals("dev-1", server.sessions["s1"]!!.getString("deviceId"))
        val batch = org.json.JSONArray(server.gps["s1/0"])
        assertTrue(batch.length() >= 2)
        // The first point is the drive's start at latitude 3.10.
        assertEquals(3.10, batch.getJSONObject(0).getDouble("lat"), 0.01)
        // The end record holds two intervals.
        assertEquals(2, server.ends["s1"]!!.getJSONArray("intervals").length())
        assertEquals(0L, (value("uploads") as EarnUploadCounts).waiting)
        assertEquals("idle", (value("status") as EarnSessionStatus).state)
    }

    /** The phone's location: [count] fixes north from 3.10, 101.60, then east, a second apart ([everyMs] in real time). */
    private fun drive(count: Int, everyMs: Long) = repeat(count) { i ->
        val lm = app.getSystemService(LocationManager::class.java)
        // Uses the fused provider when the shadow lists it, otherwise GPS.
        val provider = if (LocationManager.FUSED_PROVIDER in lm.allProviders) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER
        shadowOf(lm).simulateLocation(
            Location(provider).apply {
                // The first half moves north 0.0003 degrees a fix and the rest east; with count
                // 20, fix 9 is at latitude 3.1027 and fix 19 at longitude 101.6027.
                latitude = 3.10 + 0.0003 * minOf(i, count / 2); longitude = 101.60 + 0.0003 * maxOf(0, i - count / 2)
                // 11 m/s throughout, heading 0 while going north and 90 after turning east.
                accuracy = 5f; speed = 11f; bearing = if (i < count / 2) 0f else 90f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // Real time passes first, then one second of the main clock for each fix.
        Thread.sleep(everyMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** setAccess fetches the server's capture config on its own thread; waits until that has ended. */
    private fun access(config: String) {
        // The config is set before setAccess, so the fetch it starts reads the new value.
        server.config = config
        call("setAccess", server.url, "tok", "dev-1")
        configFetched()
    }

    /**
     * Joins every thread named "earn-config"; returns at once when there is none.
     */
    private fun configFetched() = Thread.getAllStackTraces().keys.filter { it.name == "earn-config" }.forEach { it.join() }

    private fun file(name: String, size: Int) =
        File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { (it * 31 + size).toByte() }) }

    @Test
    fun segmentsAndDriverClipsGoUpInParts() {
        // Clips are on, 10 s at least, and one driver clip a day, so the second driver clip below
        // is refused as too_many.
        access("""{"clips":{"enabled":true,"minSeconds":10,"driverMaxPerDay":1}}""")
        network(connected = false)
        assertEquals("started", (value("start", "s1", true, true) as EarnStartResult).result)
        assertTrue(EarnSessionHub.cleanVideo())
        val segment = file("seg.mp4", 2_500_000)
        val now = System.currentTimeMillis()
        // The second segment, one second later, falls in the same window; only two clips wait, the
        // first segment and the driver clip.
        EarnSessionHub.onSegment(segment, now, 30)
        EarnSessionHub.onSegment(file("seg2.mp4", 1000), now + 1000, 30) // same window
        val driver = file("driver.mp4", 1_200_000)
        val id = value("queueDriverClip", driver.path, now, 20L) as String
        val refused = call("queueDriverClip", driver.path, now, 20L)
        assertEquals("too_many", refused[0])
        val counts = value("uploads") as EarnUploadCounts
        // The clip wait reason follows the network: "offline" without one, "wifi" on a metered
        // one, "none" once unmetered.
        assertEquals(listOf(2L, "offline"), listOf(counts.clipsWaiting, counts.clipWait))
        network(unmetered = false)
        assertEquals("wifi", (value("uploads") as EarnUploadCounts).clipWait)
        network()
        assertEquals("none", (value("uploads") as EarnUploadCounts).clipWait)

        runUploads()
        assertTrue(server.clips["s1/0"]!!.contentEquals(segment.readBytes()))
        assertTrue(server.clips["driver/0"]!!.contentEquals(driver.readBytes()))
        // The 2.5 MB segment reached the server as three part uploads.
        assertEquals(3, server.requests.count { it.startsWith("PUT /api/m/v1/earn/sessions/s1/clips/0/parts/") })
        assertTrue(id.startsWith("driver/"))
        assertTrue(driver.exists()) // the queue sent its own copy
        assertEquals(0L, (value("uploads") as EarnUploadCounts).clipsWaiting)
    }

    @Test
    fun aSessionRestartedByTheSystemSamplesItsOwnClips() {
        // Clips are on with a 10 s minimum and no driver limit set.
        access("""{"clips":{"enabled":true,"minSeconds":10}}""")
        network(connected = false)
        value("start", "s1", true, true)
        EarnSessionHub.onSegment(file("a.mp4", 1000), System.currentTimeMillis(), 30)
        value("end")
        value("start", "s2", true, true)
        // The process ends before the new session's first segment; the system starts the app again.
        activity.pause().stop().destroy()
        // The hub's app is cleared before the new activity, as in a new process, and the s2
        // segment still queues a clip.
        EarnSessionHub::class.java.getDeclaredField("app").apply { isAccessible = true }.set(EarnSessionHub, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        EarnSessionHub.onSegment(file("b.mp4", 1000), System.currentTimeMillis(), 30)
        assertEquals(2L, EarnSessionHub.counts().clipsWaiting)
    }

    @Test
    fun bugReportsGoUpWithTheirFiles() {
        call("setAccess", server.url, "tok", "dev-1")
        // The first four bytes of the PNG signature are put in front, so the attachment is sent as
        // image/png.
        val png = file("shot.png", 100).apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + readBytes()) }
        // The second path does not exist; the queue holds two items, the report and the one real
        // file.
        call("queueBugReport", "r1", """{"id":"r1","text":"map froze"}""", listOf(png.path, "/nowhere.png"))
        assertEquals(2L, (value("uploads") as EarnUploadCounts).waiting)
        // Diagnostics come back as a map of strings.
        val diagnostics = value("bugDiagnostics") as Map<*, *>
        assertEquals("2", diagnostics["waiting"])
        assertEquals("true", diagnostics["hasAccess"])
        // The app's process ends; WorkManager starts the upload in a new one, without the activity.
        activity.pause().stop().destroy()
        // Clearing the hub's app after the activity is destroyed leaves the upload to load the hub
        // without it.
        EarnSessionHub::class.java.getDeclaredField("app").apply { isAccessible = true }.set(EarnSessionHub, null)
        runUploads { server.attachments.containsKey("r1/0") }
        assertEquals("map froze", server.reports["r1"]!!.getString("text"))
        assertEquals("image/png", server.attachments["r1/0"]!!.first)
    }

    @Test
    fun blockersFollowPermissionsHeatAndStorage() {
        // Camera denied and only 100 free blocks left make both blockers appear.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        ShadowStatFs.registerStats(app.filesDir, 1_000, 100, 100)
        // The order is sign_in, consent, camera_permission, storage; with the first argument
        // false, none is listed even with camera denied and storage short.
        assertEquals(listOf("sign_in", "consent", "camera_permission", "storage"), value("blockers", true, false, false))
        assertEquals(emptyList<String>(), value("blockers", false, false, false))
        val blocked = value("start", "s1", true, true) as EarnStartResult
        // A refused start reports only the camera and storage blockers and no session id.
        assertEquals(EarnStartResult("blocked", null, listOf("camera_permission", "storage")), blocked)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        // 41 °C is no blocker until the limit is set to 40; a critical thermal status blocks even
        // at 30 °C.
        battery(80, 41)
        assertEquals(emptyList<String>(), value("blockers", true, true, true))
        call("setHeatLimit", 40L)
        assertEquals(listOf("heat"), value("blockers", true, true, true))
        battery(80, 30)
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        assertEquals(listOf("heat"), value("blockers", true, true, true))
    }

    @Test
    fun aSessionLosesItsCameraWhenTheDeviceOverheats() {
        value("start", "s1", true, true)
        // The view is turned on before the thermal status becomes critical.
        call("setView", true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        val hot = value("status") as EarnSessionStatus
        // Overheating interrupts the session with the reason overheated.
        assertEquals(listOf("interrupted", listOf("overheated")), listOf(hot.state, hot.interruptions))
        assertFalse(value("end") == null)
        // The end waits for a server; without access nothing goes and the queue reports it.
        assertEquals(true, (value("uploads") as EarnUploadCounts).paused)
        // Without access, runBackground returns false.
        assertFalse(EarnSessionHub.runBackground(app, false, 1))
    }

    @Test
    fun aSessionTakesPicturesAndClipsFromTheDashcamAndTripFootageLater() {
        // A snapshot every second with quality filters off, and clips of at least 1 s every
        // minute.
        access("""{"snapshotEverySec":1,"qualityFilters":false,"clips":{"enabled":true,"minSeconds":1,"everyMinutes":1}}""")
        network(connected = false)
        value("start", "s1", true, true)
        // The dashcam records clean video for the session, as the user starts it.
        dashcam("start")
        // The dashcam's start asked for its service; it is created and given the intent here.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(DashcamService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, 1)
        // Twenty rounds of 20 ms sleep and an idle let the recorder begin.
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // Forty fixes 150 ms apart: 6 s of real time and 40 s of the main clock.
        drive(40, 150)
        dashcam("stop")
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        val status = value("status") as EarnSessionStatus
        assertTrue(status.snapshots > 0)
        // One clip is queued from the dashcam's clean video.
        assertEquals(1L, (value("uploads") as EarnUploadCounts).clipsWaiting)
        value("end")
        val from = status.startedMs
        // One recorded segment lies in the hour after the session start; the hour before it holds
        // none.
        val found = value("tripSegments", from, from + 3_600_000L) as List<*>
        assertEquals(1, found.size)
        // Queueing those trip segments reports one item.
        assertEquals(1L, value("queueTripSegments", "q1", "s1", from, from + 3_600_000L))
        assertEquals(emptyList<Any>(), value("tripSegments", from - 7_200_000L, from - 3_600_000L))
        // The footage is read before uploading, so the server's copy can be compared with it.
        val footage = DashcamHub.videoFile(app, DashcamHub.segments(app).single().id).readBytes()
        network()
        runUploads()
        // Every snapshot the session counted reached the server.
        assertEquals(status.snapshots.toInt(), server.snapshots.size)
        assertTrue(server.clips["s1/0"]!!.contentEquals(footage))
        assertTrue(DashcamHub.segments(app).isNotEmpty()) // trip footage stays the dashcam's
        service.destroy()
    }
}
