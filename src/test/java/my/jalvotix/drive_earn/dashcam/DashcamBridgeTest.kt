/*
 * Robolectric tests that drive the dashcam through its Pigeon host API the way the Dart side
 * would, against a real MainActivity. setUp resets state that outlives a test: the FileProvider
 * root cache, free space, the ML Kit context and the scene the camera sees. It then builds the
 * activity and replaces the Dart side with a listener that records every event the app sends back.
 * call encodes arguments with the Pigeon codec, sends them on the DashcamHostApi channel and lets
 * the looper and background threads run until a reply arrives; result unwraps a one-element
 * success reply. The system's part of starting DashcamService is done by runStartedService, which
 * takes the next started intent and delivers it as a command. Waits go through settle, waitFor and
 * awaitEvent, each bounded by a round count.
 */
package my.jalvotix.drive_earn.dashcam

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.util.Base64
import androidx.camera.core.CameraScene
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.awt.image.BufferedImage
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import my.jalvotix.drive_earn.MainActivity
import my.jalvotix.drive_earn.engine.DriveHub
import my.jalvotix.drive_earn.engine.Speaker
import my.jalvotix.shared.i18n.Translator
import org.robolectric.shadows.ShadowTextToSpeech
import my.jalvotix.shared.adas.AdasAlert
import org.json.JSONObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs

/** The dashcam jobs from the Dart side, through DashcamBridge as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class DashcamBridgeTest {
    /**
     * A getter, so it always reads the application of the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Built in setUp and walked down to destroy in tearDown.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The executor of the activity's engine; throws if the engine is missing.
     */
    private val dart get() = activity.flutterEngine!!.dartExecutor
    private val codec = DashcamApiPigeonCodec()
    /**
     * A copy-on-write list, because events are added from the app's background threads while the
     * test thread scans the list.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Set only once runStartedService builds the service; later commands reuse the same
     * controller, and tearDown destroys it if present.
     */
    private var service: ServiceController<DashcamService>? = null

    @Before
    fun setUp() {
        // Runs before the activity exists, so it is in place for everything the activity does
        // during setup.
        host.AndroidKeyStoreProvider.install()
        // FileProvider keeps its roots from an earlier test's files folder.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // Reports 100000 blocks in total, free and available for the files folder, so space checks
        // pass unless a test registers less (startRefusesWithoutCameraRoomOrSpaceForLocks drops it
        // to 10).
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        // What ML Kit's provider does as the app starts; its context outlives a test.
        MlKitContext.initializeIfNeeded(app)
        // The camera sees the plain road until a test shows it something else.
        CameraScene.sees(File("examples/road.png"))
        // The activity is built before the Dart side is replaced; calls are only made after both.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Every message the app sends toward Dart lands here and is answered with an empty list,
        // so the sender's reply callback completes.
        dart.dartSide = DartExecutor.DartSide { channel, message, reply ->
            val args = codec.decodeMessage(message) as? List<*>
            // Records the channel's last dot-separated part with the argument: a single value, or
            // the whole list when there are several, e.g. a channel ending ".onIncident" with [id,
            // true] is stored as ("onIncident", [id, true]).
            events += channel.substringAfterLast('.') to (if (args != null && args.size > 1) args else args?.firstOrNull())
            reply.reply(codec.encodeMessage(emptyList<Any?>()))
        }
    }

    @After
    fun tearDown() {
        // The activity goes down to destroyed, then the service if one was built, then one idle
        // runs what they posted, so the next test starts from nothing running.
        controller.pause().stop().destroy()
        service?.destroy()
        idle()
    }

    /**
     * Moves the main looper's clock forward by ms and runs what falls due; with 0 it only runs
     * what is due already.
     */
    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Lets the app's background threads (recorder, capture, IO) hand their work back to main. */
    private fun settle(rounds: Int = 20) = repeat(rounds) { Thread.sleep(20); idle() }

    /** One Pigeon call from the Dart side; returns the reply list. */
    private fun call(method: String, vararg args: Any?): List<Any?> {
        // Stays null until the reply callback runs, which may be several looper turns later.
        var out: List<Any?>? = null
        dart.sendFromDart(
            "dev.flutter.pigeon.drive_earn.DashcamHostApi.$method",
            codec.encodeMessage(listOf(*args)),
            BinaryMessenger.BinaryReply { out = codec.decodeMessage(it) as List<Any?> },
        )
        // At most 1000 rounds of about 20 ms, roughly 20 s, before the call fails with "no reply".
        var n = 0
        while (out == null && n++ < 1_000) settle(1)
        return out ?: error("no reply to $method")
    }

    /**
     * A Pigeon success is a one-element list and an error reply has three elements, so the size
     * check fails with the error visible in its message.
     */
    private fun result(method: String, vararg args: Any?): Any? = call(method, *args).also {
        assertEquals("$method: $it", 1, it.size)
    }[0]

    /** The system's part: the service the bridge asked for is created and handed its intent. */
    private fun runStartedService() {
        // With no started service there is nothing to run, and it returns at once.
        val intent: Intent = shadowOf(app).nextStartedService ?: return
        // The first command creates the service; later ones go to the same instance, as the system
        // does for a service that is already running.
        val c = service ?: Robolectric.buildService(DashcamService::class.java, intent).create().also { service = it }
        c.withIntent(intent).startCommand(0, 1)
        settle()
    }

    /** Waits for an event the app sends from a background thread. */
    private fun awaitEvent(name: String): Any? {
        var n = 0
        // At most 250 rounds; if the event never came, last{} then throws NoSuchElementException.
        while (events.none { it.first == name } && n++ < 250) settle(1)
        // Takes the newest occurrence, so an event sent several times yields its latest argument.
        return events.last { it.first == name }.second
    }

    private fun waitFor(what: () -> Boolean) {
        var n = 0
        while (!what() && n++ < 250) settle(1)
        // Asserting after the loop turns a timeout into a failed test instead of a silent pass.
        assertTrue(what())
    }

    private fun status() = result("status") as DashcamStatus

    /** A colour within a JPEG's error of r, g, b. */
    private fun near(c: Int, r: Int, g: Int, b: Int) =
        Math.abs(Color.red(c) - r) < 20 && Math.abs(Color.green(c) - g) < 20 && Math.abs(Color.blue(c) - b) < 20

    @Test
    fun loopRecordingWritesSegmentsRecyclesThemAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Settings go as a JSON string; 60-second segments make the idle of 60000 ms below cross
        // exactly one segment boundary.
        result("saveSettings", """{"segmentSeconds": 60, "markTime": false}""")
        // start replies null when recording can begin and a problem key otherwise (see
        // startRefusesWithoutCameraRoomOrSpaceForLocks).
        assertNull(result("start"))
        runStartedService()
        assertTrue(status().recording)
        // The segment rotates after a minute; the next one starts on its own. Segment names hold
        // the wall clock's whole seconds, which the looper's clock doesn't move: let one pass.
        Thread.sleep(1_000)
        // A minute of looper time ends the first 60-second segment.
        idle(60_000)
        // Waits until the finished segment is listed and the current segment's start differs from
        // the recording's start, meaning the next segment is running.
        waitFor { (result("footage") as List<*>).size == 1 && status().segmentStartedMs != status().startedMs }
        val footage = result("footage") as List<*>
        assertEquals(1, footage.size)
        val first = footage[0] as Footage
        assertTrue(File(first.path).length() > 0)
        // With one stored segment, the bytes used equal that segment's size.
        assertEquals(first.bytes, result("usedBytes"))
        awaitEvent("onFootageChanged")
        // The thumbnail is a frame of the recording: the road the camera saw.
        waitFor { ((result("footage") as List<*>)[0] as Footage).thumb != null }
        val thumb = BitmapFactory.decodeFile(((result("footage") as List<*>)[0] as Footage).thumb)
        assertTrue(near(thumb.getPixel(thumb.width / 2, thumb.height / 10), 150, 170, 190))
        // Stopping closes the running segment, so the list grows to two.
        result("stop")
        waitFor { (result("footage") as List<*>).size == 2 }
        assertEquals(false, status().recording)
        // At least one onStatus event said recording was on.
        assertTrue(events.any { it.first == "onStatus" && (it.second as DashcamStatus).recording })
    }
    /**
     * Grants the camera, starts recording with the settings already saved and runs the service the
     * bridge asked for.
     */
    private fun record() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertNull(result("start"))
        runStartedService()
    }

    /**
     * Waits until the status no longer reports recording, so the last segment has been closed.
     */
    private fun stop() { result("stop"); waitFor { !status().recording } }

    @Test
    fun footageIsLockedByHandUnlockedSharedAndDeleted() {
        record()
        // lock while recording marks the current segment locked and sets the locked notice.
        result("lock")
        assertTrue(status().lockedNow)
        assertEquals("app.dash.notice.locked", status().notice)
        stop()
        // single() fails unless stop left exactly one segment.
        val seg = (result("footage") as List<*>).single() as Footage
        assertTrue(seg.locked)
        // setLocked takes a list of ids and the new flag.
        result("setLocked", listOf(seg.id), false)
        assertFalse(((result("footage") as List<*>).single() as Footage).locked)
        // share starts a chooser activity, which the shadow records without launching anything.
        result("share", listOf(seg.id))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Deleting removes the segment from the listing and its file from storage.
        result("delete", listOf(seg.id))
        assertTrue((result("footage") as List<*>).isEmpty())
        assertFalse(File(seg.path).exists())
    }

    @Test
    fun aKnockLocksTheSegmentAndOpensAnIncident() {
        // The shadow accelerometer is added before recording starts, so it exists while the
        // recording runs.
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        record()
        // Each reading has 9.8 on z, the given y, and a timestamp in nanoseconds from the given
        // milliseconds.
        fun shake(y: Float, atMs: Long) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, y, 9.8f)).setTimestamp(atMs * 1_000_000).build())
        // Two calm readings 2 s apart, then a reading with y = 30 only 100 ms after the second;
        // after that jolt the segment is locked with the impact notice.
        shake(0f, 1_000)
        shake(0f, 3_000)
        shake(30f, 3_100)
        idle()
        assertTrue(status().lockedNow)
        assertEquals("app.dash.notice.impact", status().notice)
        awaitEvent("onIncident")
        // The opening comes first; the stills that follow send (id, false).
        assertEquals(true, (events.first { it.first == "onIncident" }.second as List<*>)[1])
        // Exactly one incident exists, and after stop the saved segment carries the same "impact"
        // reason.
        assertEquals("impact", ((result("incidents") as List<*>).single() as IncidentInfo).reason)
        stop()
        assertEquals("impact", ((result("footage") as List<*>).single() as Footage).reason)
    }

    @Test
    fun stillPhotoIsAJpegInThePhotosFolder() {
        // The scene is set before recording, so the first frames already show the person.
        CameraScene.sees(File("examples/person.png"))
        record()
        val path = result("photo") as String
        // The first two bytes, read high byte first, must be the JPEG start marker.
        assertEquals(0xFFD8, File(path).inputStream().use { it.read() shl 8 or it.read() })
        // What the camera saw: the person (red) ahead on the road (grey).
        val photo = BitmapFactory.decodeFile(path)
        // Sample points are fractions of the picture's width and height, so they hold for any
        // photo size.
        assertTrue(near(photo.getPixel(photo.width / 2, photo.height * 113 / 240), 255, 0, 0))
        assertTrue(near(photo.getPixel(photo.width / 4, photo.height * 200 / 240), 80, 80, 80))
        // The photo is written directly into the folder DashcamHub.photos gives.
        assertEquals(DashcamHub.photos(app), File(path).parentFile)
        stop()
        // With nothing recording, photo replies null.
        assertNull("no photo while nothing records", result("photo"))
    }

    @Test
    fun assistanceWatchesTheRoadShowsWhatItSeesAndSpeaksWarnings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With detection off in the settings, watch replies null and starts no service.
        assertNull("detection off: nothing to watch", result("watch"))
        assertNull(shadowOf(app).nextStartedService)
        // Once detection is enabled, the same call starts the service.
        result("saveAdasSettings", """{"enabled": true}""")
        assertNull(result("watch"))
        runStartedService()
        assertTrue(status().watching && status().adas)
        // Analysis runs once a second while the car stands; a thing is shown once seen twice.
        CameraScene.sees(File("examples/car-4.png"))
        // Each round adds one second of looper time, so one analysis can run, and waits for a view
        // whose kinds are only "car".
        waitFor { idle(1_000); events.any { it.first == "onAdasView" && (it.second as AdasView).kinds == listOf("car") } }
        val view = events.first { it.first == "onAdasView" && (it.second as AdasView).kinds == listOf("car") }.second as AdasView
        // The car box of the picture: 125 of 320 px wide, from x 98.
        assertEquals(98 / 320.0, view.boxes[0], 0.02)
        assertEquals(125 / 320.0, view.boxes[2], 0.03)
        val hw = JSONObject(result("adasHardware") as String)
        // The hardware report is JSON; in this environment the active one is "cpu".
        assertEquals("cpu", hw.getString("active"))
        // An out-of-range pitch is clamped: 99 degrees comes back as 25.
        val cal = JSONObject(result("saveCalibration", """{"pitchDeg": 99}""") as String)
        assertEquals(25.0, cal.getDouble("pitchDeg"), 0.0)
        // Delivers any command the last calls sent to the service; returns at once if there is
        // none.
        runStartedService()
        // The speaker is started and its TextToSpeech shadow is told by hand that setup succeeded,
        // so spoken text is recorded.
        Speaker.start(app, DriveHub.engine)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        // A lane warning on the right is injected; the event's say key and the spoken text,
        // translated for the speaker's language or English, must both match it.
        DashcamService.instance!!.testWarning(AdasAlert("lane", "warn", 0, side = "right"))
        idle()
        assertEquals("app.adas.say.laneRight", (awaitEvent("onAdas") as AdasWarning).say)
        assertEquals(Translator.forLanguage(Speaker.spoken ?: "en")("app.adas.say.laneRight"), tts.lastSpokenText)
        // unwatch sends a command that runStartedService delivers; after it watching is off.
        result("unwatch")
        runStartedService()
        assertFalse(status().watching)
    }

    @Test
    fun aViewProblemShowsAgainOnceThePhoneCools() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        result("saveAdasSettings", """{"enabled": true}""")
        result("watch")
        runStartedService()
        // A covered camera sees black.
        val dark = File(app.cacheDir, "dark.png").also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", it) }
        CameraScene.sees(dark)
        waitFor { idle(1_000); status().adasProblem == "app.adas.view.dark" }
        // The battery broadcast carries tenths of a degree: 56 °C is sent as 560.
        fun battery(celsius: Int) = app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, celsius * 10))
        // At 56 °C the problem becomes the heat key; at 31 °C heat no longer applies and the
        // dark-view problem is reported again.
        battery(56)
        waitFor { idle(1_000); status().adasProblem == "app.adas.hot" }
        battery(31)
        waitFor { idle(1_000); status().adasProblem != "app.adas.hot" }
        assertEquals("app.adas.view.dark", status().adasProblem)
    }

    @Test
    fun aCarClosingInAheadGivesTheCollisionWarning() {
        // Location is granted too, so the car's speed reaches the assistance.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        result("saveAdasSettings", """{"enabled": true, "speech": false}""")
        record()
        // Driving at 40 km/h: ten looks a second.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 3.1; longitude = 101.6; speed = 40 / 3.6f })
        // The car ahead grows picture by picture.
        for (n in 1..4) {
            // Each of the four pictures is shown for five rounds of 100 ms of looper time plus a
            // short settle.
            CameraScene.sees(File("examples/car-$n.png"))
            repeat(5) { idle(100); settle(3) }
        }
        // The newest onAdas event must be a collision warning.
        val warning = awaitEvent("onAdas") as AdasWarning
        assertEquals("collision", warning.type)
        stop()
    }

    @Test
    fun previewTextureGetsTheCameraPicture() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // texture replies a Long id, and asking again returns the same id.
        val id = result("texture") as Long
        assertEquals(id, result("texture"))
        // preview replies null and asks for the service that feeds the texture.
        assertNull(result("preview"))
        runStartedService()
        settle()
        // Once the service runs, the status reports a preview 1280 wide, rotated by 90.
        assertEquals(1280L, status().previewWidth)
        assertEquals(90L, status().previewRotation)
    }

    @Test
    fun watchingKeepsThePreviewOnlyWhileTheAppIsSeen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        result("texture")
        result("saveAdasSettings", """{"enabled": true}""")
        // The hub's preview width is reset to 0, so a later 1280 can only come from this test.
        DashcamHub.update { it.copy(previewWidth = 0) }
        // Pausing and stopping the activity makes the app hidden before watching begins.
        controller.pause().stop()
        assertNull(result("watch"))
        runStartedService()
        assertTrue(status().watching)
        assertEquals("no preview while the app is hidden", 0L, status().previewWidth)
        // Bringing the activity back makes the preview resume at 1280.
        controller.restart().resume()
        waitFor { status().previewWidth == 1280L }
    }

    @Test
    fun incidentGetsStillsAndASignedPackThatVerifies() {
        CameraScene.sees(File("examples/plate-car.png"))
        record()
        // The newest onIncident argument is (id, false), the form the stills send after the
        // opening event.
        val info = result("incidentStart", "manual") as IncidentInfo
        assertEquals(listOf(info.id, false), awaitEvent("onIncident"))
        // Ten stills 1.5 s apart.
        repeat(12) { idle(1_500) }
        waitFor { (result("incident", info.id) as IncidentInfo).stills.size == 10 }
        // One more still by hand brings the count to 11.
        assertEquals(11L, result("incidentStill"))
        result("incidentEnd")
        stop()
        // The plate and notes go in as JSON when the pack is finished.
        val packed = result("incidentFinish", info.id, """{"plate": "b 4404 g", "notes": "hit"}""") as PackResult
        val dir = Incidents.packDir(app, info.id)
        val manifest = File(dir, "manifest.json").readBytes()
        // The device's public key is read from the manifest as Base64 of an X.509 key.
        val key = JSONObject(String(manifest)).getJSONObject("device").getString("publicKey")
        // Checks an ECDSA signature over SHA-256 of the given bytes against the Base64 text in
        // manifest.sig.
        fun verifies(bytes: ByteArray) = Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))))
            update(bytes)
            verify(Base64.decode(File(dir, "manifest.sig").readText(), Base64.NO_WRAP))
        }
        assertTrue(verifies(manifest))
        // replace only alters the bytes if "B4404G" is in the manifest, so this also shows the
        // plate "b 4404 g" is stored in that form.
        assertFalse("a changed manifest fails the check", verifies(String(manifest).replace("B4404G", "B4404H").toByteArray()))
        assertEquals(12L, packed.files)   // 11 stills and the clip
        assertFalse(packed.pending)
        // Sealing with a server answer gives the pack its receipt.
        val sealed = result("incidentSeal", info.id, """{"server": "ok"}""") as PackResult
        assertTrue(sealed.receipt)
        ZipFile(Incidents.zipFile(app, info.id)).use { zip ->
            assertNotNull(zip.getEntry("manifest.sig"))
            // Twelve zip entries sit under stills/ or clips/, matching the count finish reported.
            assertEquals(12, zip.entries().toList().count { it.name.startsWith("stills/") || it.name.startsWith("clips/") })
        }
        assertTrue((result("incident", info.id) as IncidentInfo).packed)
        result("incidentShare", info.id, "t", "x")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // With plate evidence on, incidentPlates reads the plate from the stills.
        result("saveAdasSettings", """{"platesEvidence": true}""")
        // The plate of the car in the stills.
        val plate = (result("incidentPlates", info.id, true) as List<*>).single() as PlateSuggestion
        assertEquals("WPC 2718", plate.pretty)
        assertEquals("still", plate.source)
        // After deletion, incident replies null for that id.
        result("incidentDelete", info.id)
        assertNull(result("incident", info.id))
    }

    @Test
    fun packErrorsComeBackAsErrorReplies() {
        // No service: the bridge writes the record itself, without stills.
        val info = result("incidentStart", "impact") as IncidentInfo
        // The record keeps its reason but has no stills, and incidentStill replies null.
        assertEquals("impact", info.reason)
        assertFalse(info.stillsAvailable)
        assertNull(result("incidentStill"))
        // Sealing an unfinished pack gives a three-element error reply whose first element is the
        // exception's class name.
        val notPacked = call("incidentSeal", info.id, null)
        assertEquals(3, notPacked.size)
        assertEquals("IllegalArgumentException", notPacked[0])
        val packed = result("incidentFinish", info.id, null) as PackResult
        // Finishing without stills or a clip leaves the pack pending with zero files.
        assertTrue("no clip covers the moment", packed.pending)
        assertEquals(0L, packed.files)
        // An unknown incident id is also refused with IllegalArgumentException.
        assertEquals("IllegalArgumentException", call("incidentFinish", "inc-x", null)[0])
    }

    @Test
    fun startRecyclesFootagePastItsDaysAndOverTheLimit() {
        // Footage is kept at most one day and within a 500 MB limit.
        result("saveSettings", """{"retentionDays": 1, "limitMb": 500}""")
        val now = System.currentTimeMillis()
        // "old" is two days old, "big" is 490 MB, and "kept" is new and tiny; after start only
        // "kept" is listed and the other two files are gone.
        for ((id, age, bytes) in listOf(Triple("old", 2 * 86_400_000L, 1L), Triple("big", 1_000L, 490_000_000L), Triple("kept", 500L, 1L))) {
            DashcamHub.videoFile(app, id).writeText(id)
            DashcamHub.addSegment(app, my.jalvotix.shared.dashcam.Segment(id, now - age, 60, bytes))
        }
        record()
        assertTrue(status().recording)
        assertEquals(listOf("kept"), (result("footage") as List<*>).map { (it as Footage).id })
        assertFalse(DashcamHub.videoFile(app, "old").exists() || DashcamHub.videoFile(app, "big").exists())
    }

    @Test
    fun startRefusesWithoutCameraRoomOrSpaceForLocks() {
        assertEquals("app.dash.problem.permission", result("start"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Locked footage alone over the 500 MB limit.
        result("saveSettings", """{"limitMb": 500}""")
        // One locked segment of 600 MB, over the 500 MB limit on its own.
        DashcamHub.addSegment(app, my.jalvotix.shared.dashcam.Segment("old", System.currentTimeMillis(), 60, 600_000_000L, true))
        assertNull(result("start"))
        runStartedService()
        // start still replies null; the problem appears in the status once the service has run.
        assertEquals("app.dash.problem.lockedFull", status().problem)
        assertFalse(status().recording)
        // Unlocking removes the locked-footage problem; cutting available space to 10 blocks then
        // gives the space problem.
        DashcamHub.setLocked(app, listOf("old"), false)
        ShadowStatFs.registerStats(app.filesDir, 100, 10, 10)
        assertNull(result("start"))
        runStartedService()
        assertEquals("app.dash.problem.space", status().problem)
    }

    @Test
    fun permissionRequestWaitsForTheAnswer() {
        // Sent directly instead of through call, because the reply only comes after the permission
        // answer below.
        var reply: List<Any?>? = null
        dart.sendFromDart(
            "dev.flutter.pigeon.drive_earn.DashcamHostApi.requestPermission", codec.encodeMessage(listOf(true)),
            BinaryMessenger.BinaryReply { reply = codec.decodeMessage(it) as List<Any?> },
        )
        settle()
        val asked = shadowOf(activity).lastRequestedPermission
        // The request asks for camera and microphone.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // An answer carrying request code 1 and empty arrays leaves the call unanswered.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        settle()
        assertNull("another request's answer", reply)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The real request code, with camera granted (0) and microphone denied (-1), answers the
        // call with true.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        settle()
        assertEquals(listOf(true), reply)
    }

    @Test
    fun notificationUsesTheGivenTextsAndItsStopEndsRecording() {
        // The given texts are used for the recording notification's title and its stop action.
        result("setTexts", mapOf("title" to "Rakaman", "stop" to "Henti"))
        record()
        val n = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Rakaman", shadowOf(n).contentTitle)
        assertEquals("Henti", n.actions.single().title)
        // The stop action's saved intent is delivered to the service as a second command (start id
        // 2).
        shadowOf(n.actions.single().actionIntent).savedIntent.let { stopIntent ->
            service!!.withIntent(stopIntent).startCommand(0, 2)
        }
        waitFor { !status().recording }
        // Stopping this way saves the one recorded segment.
        assertEquals(1, (result("footage") as List<*>).size)
    }
}
