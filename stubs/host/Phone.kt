// Stand-in for the phone's system part in the start (under Robolectric, over its shadows): a validated
// Wi-Fi network from the start, which `network` changes, telling the registered network callbacks as
// the system does; the memory of a common phone (6 GiB); a battery whose temperature `battery` sets
// (the sticky battery broadcast); an accelerometer that streams what the phone feels to its listeners
// (gravity at rest, a jolt from `accel`); a display that draws a frame each frame interval as the clock
// moves on, as a phone's vsync does; and a finger's touches on the screen. WorkManager hears of
// the network through its callbacks too, so its constrained jobs run when the network allows.
package host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor

object Phone {
    private lateinit var app: Application
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val accelerometer by lazy { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) }
    private val rest = floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH)
    private var jolt = rest
    private var joltUntil = 0L

    /** The phone as the app finds it when it starts: Wi-Fi, memory, a battery, an accelerometer and a display. */
    fun setUp(app: Application) {
        this.app = app
        network("wifi")
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 6L shl 30; availMem = 3L shl 30; threshold = 256L shl 20
        })
        battery(30.0)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accelerometer)
        // Frames come at the display's vsync as time passes; unpaused, Robolectric's Choreographer
        // moves the clock on itself for each frame, so an animation that never ends never lets the looper rest.
        ShadowChoreographer.setPaused(true)
        main.post(object : Runnable {
            override fun run() {
                sense()
                main.postDelayed(this, SAMPLE_MS)
            }
        })
    }

    /** The phone's network becomes [kind] (wifi, mobile or none); the callbacks hear of it. */
    fun network(kind: String) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val type = when (kind) {
            "wifi" -> ConnectivityManager.TYPE_WIFI
            "mobile" -> ConnectivityManager.TYPE_MOBILE
            "none" -> null
            else -> error("network is wifi, mobile or none")
        }
        val was = cm.activeNetwork
        val wasType = cm.activeNetworkInfo?.type
        shadowOf(cm).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        val now = cm.activeNetwork
        if (now != null) shadowOf(cm).setNetworkCapabilities(now, capabilities(type!!))
        if (was != null && was != now) {
            // Gone: callbacks that had it hear onLost, and it has no capabilities any more.
            shadowOf(cm).setNetworkCapabilities(was, ShadowNetworkCapabilities.newInstance())
            shadowOf(cm).setNetworkCapabilities(was, null)
            shadowOf(cm).removeNetwork(was)
            if (type != null) shadowOf(cm).setNetworkInfo(wasType!!, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, wasType, 0, true, NetworkInfo.State.DISCONNECTED))
        }
    }

    private fun capabilities(type: Int): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        val s = shadowOf(caps)
        s.addTransportType(if (type == ConnectivityManager.TYPE_WIFI) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
        ).forEach { s.addCapability(it) }
        if (type == ConnectivityManager.TYPE_WIFI) s.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return caps
    }

    /** The battery's temperature becomes [celsius]: the sticky battery broadcast says so. */
    fun battery(celsius: Double) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
            putExtra(BatteryManager.EXTRA_PRESENT, true)
            putExtra(BatteryManager.EXTRA_LEVEL, 80)
            putExtra(BatteryManager.EXTRA_SCALE, 100)
            putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            putExtra(BatteryManager.EXTRA_HEALTH, if (celsius >= 60) BatteryManager.BATTERY_HEALTH_OVERHEAT else BatteryManager.BATTERY_HEALTH_GOOD)
            putExtra(BatteryManager.EXTRA_PLUGGED, 0)
            putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
            putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(celsius * 10).toInt())
            putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        })
    }

    /** The phone feels [x] [y] [z] m/s² for a moment (a knock), then rests again. */
    fun accel(x: Float, y: Float, z: Float) {
        jolt = floatArrayOf(x, y, z)
        joltUntil = SystemClock.uptimeMillis() + JOLT_MS
    }

    /** One accelerometer sample to the listeners, at the sensor's rate. */
    private fun sense() {
        val values = if (SystemClock.uptimeMillis() < joltUntil) jolt else rest
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values.clone())
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build()
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(event, accelerometer)
    }

    /** A finger taps the screen at [x] [y] (pixels). */
    fun tap(activity: Activity, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y)
        idle(60)
        touch(activity, down, MotionEvent.ACTION_UP, x, y)
        idle(android.view.ViewConfiguration.getDoubleTapTimeout() + 100L)
    }

    /** A finger goes down at [x1] [y1], moves to [x2] [y2] over a third of a second, and lifts. */
    fun drag(activity: Activity, x1: Float, y1: Float, x2: Float, y2: Float) {
        val down = SystemClock.uptimeMillis()
        touch(activity, down, MotionEvent.ACTION_DOWN, x1, y1)
        for (i in 1..MOVES) {
            idle(TOUCH_MS)
            touch(activity, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / MOVES, y1 + (y2 - y1) * i / MOVES)
        }
        idle(TOUCH_MS)
        touch(activity, down, MotionEvent.ACTION_UP, x2, y2)
        idle(100)
    }

    private fun touch(activity: Activity, downTime: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        activity.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private const val SAMPLE_MS = 20L // SENSOR_DELAY_GAME
    private const val JOLT_MS = 100L
    private const val TOUCH_MS = 16L
    private const val MOVES = 20
}
