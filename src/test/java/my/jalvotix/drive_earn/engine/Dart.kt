package my.jalvotix.drive_earn.engine

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import my.jalvotix.drive_earn.MainActivity
import java.time.Duration
import kotlinx.coroutines.Job
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.NavService

/**
 * The Dart side as the app meets it: an activity whose Flutter engine carries the bridges as
 * MainActivity joins them, calls sent over the Pigeon channels, events caught as they arrive.
 */
class Dart {
    init {
        // Singletons outlive one test's application: start them afresh as a new process would.
        resetObject(Speaker, "tts", null)
        resetObject(TripRecorder, "app", null)
        (TrafficUpdater.javaClass.getDeclaredField("job").apply { isAccessible = true }.get(TrafficUpdater) as Job?)?.cancel()
        RoutingPack.close()
        PackInstaller.refreshOffer(null)
        resetObject(PackInstaller, "lastProblem", null)
    }

    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = app.get()
    private val executor: DartExecutor = activity.flutterEngine!!.dartExecutor
    private val codec = EngineApiPigeonCodec()
    /** Events by name (`onGuidance`, …) with their arguments, in arrival order. */
    val events = mutableListOf<Pair<String, List<Any?>?>>()

    init {
        executor.dartSide = DartExecutor.DartSide { channel, message, reply ->
            @Suppress("UNCHECKED_CAST")
            if (".EngineEvents." in channel) synchronized(events) { events += channel.substringAfterLast('.') to codec.decodeMessage(message) as List<Any?>? }
            reply.reply(codec.encodeMessage(listOf<Any?>()))
        }
    }

    private fun resetObject(o: Any, field: String, value: Any?) {
        o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(o, value)
    }

    /** [method] of EngineHostApi with [args] (ints as Dart sends them); the result, or the error reply thrown. */
    fun call(method: String, vararg args: Any?): Any? = call("EngineHostApi", method, *args)

    fun trips(method: String, vararg args: Any?): Any? = call("TripsHostApi", method, *args)

    private fun call(api: String, method: String, vararg args: Any?): Any? = callLater(api, method, *args)()

    /** Sends the call now; the function returned waits for its reply. */
    fun callLater(method: String, vararg args: Any?): () -> Any? = callLater("EngineHostApi", method, *args)

    fun tripsLater(method: String, vararg args: Any?): () -> Any? = callLater("TripsHostApi", method, *args)

    private fun callLater(api: String, method: String, vararg args: Any?): () -> Any? {
        var answer: List<*>? = null
        executor.sendFromDart("dev.flutter.pigeon.drive_earn.$api.$method",
            if (args.isEmpty()) null else codec.encodeMessage(args.toList())) { answer = codec.decodeMessage(it) as List<*> }
        return {
            until { answer != null }
            val a = answer!!
            if (a.size > 1) throw FlutterError(a[0] as String, a[1] as String?, a[2])
            a[0]
        }
    }

    /** Runs the main thread (its clock 100 ms a round) until [done], at most [ms] of wall time. */
    fun until(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun named(name: String) = synchronized(events) { events.filter { it.first == name } }

    fun grantLocation() = shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** A GPS reading a second after the last, as the phone's location service delivers it. */
    fun fix(lat: Double, lon: Double, speedMps: Float = 10f) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val lm = activity.getSystemService(LocationManager::class.java)!!
        val provider = if (LocationManager.FUSED_PROVIDER in lm.allProviders) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER
        shadowOf(lm).simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lon; accuracy = 5f; speed = speedMps
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun close(service: NavService? = null) {
        DriveHub.stop()
        app.pause().stop().destroy()
        service?.stop()
    }
}
