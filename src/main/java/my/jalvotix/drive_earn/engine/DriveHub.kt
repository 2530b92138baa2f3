package my.jalvotix.drive_earn.engine

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import my.jalvotix.shared.DriveEngine
import my.jalvotix.shared.DriveUpdate
import my.jalvotix.shared.guidance.Fix

/**
 * The one running drive: holds the shared [DriveEngine], feeds it location fixes (or the
 * simulation's steps), hands every [DriveUpdate] to the listeners, speaks what the update asks to
 * speak and carries out the reroutes, junction fetches and route facts it asks for.
 *
 * Main-thread owned, like the engine.
 */
object DriveHub {
    val engine = DriveEngine()

    enum class Mode { NONE, DRIVE, SIMULATION, FREE }

    interface Listener {
        fun onRoute(routeJson: String) {}
        fun onUpdate(update: DriveUpdate) {}
        fun onEnd() {}
    }

    @Volatile var mode: Mode = Mode.NONE
        private set
    @Volatile var routeJson: String? = null
        private set
    @Volatile var last: DriveUpdate? = null
        private set

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var location: LocationSource? = null
    private var ticker: Job? = null

    /** Seconds between two simulated fixes. */
    private const val SIM_STEP_S = 1.0

    fun add(l: Listener) {
        listeners.addIfAbsent(l)
    }

    fun remove(l: Listener) {
        listeners.remove(l)
    }

    /** Drive [routeJson] on the phone's location. Throws IllegalArgumentException on a bad route. */
    fun startDrive(context: Context, routeJson: String) {
        engine.start(routeJson)
        begin(Mode.DRIVE, routeJson)
        Speaker.start(context, engine)
        listen(context)
    }

    /** Drive [routeJson] at [speedKmh] without location. Throws IllegalArgumentException on a bad route. */
    fun startSimulation(routeJson: String, speedKmh: Double) {
        engine.startSimulation(routeJson, speedKmh)
        begin(Mode.SIMULATION, routeJson)
        ticker = scope.launch {
            while (isActive) {
                delay((SIM_STEP_S * 1000).toLong())
                // Null once the simulation has arrived: nothing is left to step.
                val update = engine.simulateStep(SIM_STEP_S) ?: break
                publish(update)
            }
        }
    }

    /** Follow the phone's location with no route. */
    fun startFree(context: Context) {
        engine.stop()
        begin(Mode.FREE, null)
        Speaker.start(context, engine)
        listen(context)
    }

    fun stop() {
        if (mode == Mode.NONE) return
        halt()
        engine.stop()
        mode = Mode.NONE
        routeJson = null
        last = null
        listeners.forEach { it.onEnd() }
    }

    /** Plan again from the last fix (through the engine's stops); the route now in force. */
    suspend fun rerouteNow(): String {
        val outcome = engine.reroute()
        outcome.routeJson?.let { adopt(it); return it }
        outcome.problemKey?.let { throw FlutterError(it, null, null) }
        return routeJson ?: throw FlutterError("route.failed", null, null)
    }

    /** Ends what ran before (its listeners hear onEnd while the new mode is already set) and installs the new run. */
    private fun begin(newMode: Mode, route: String?) {
        val wasRunning = mode != Mode.NONE
        halt()
        mode = newMode
        routeJson = route
        last = null
        if (wasRunning) listeners.forEach { it.onEnd() }
        if (route != null) facts()
    }

    private fun halt() {
        location?.stop()
        location = null
        ticker?.cancel()
        ticker = null
    }

    private fun listen(context: Context) {
        location = LocationSource(context.applicationContext).also { it.start(::onFix) }
    }

    private fun onFix(fix: Fix) {
        engine.update(fix)?.let(::publish)
    }

    private fun publish(update: DriveUpdate) {
        last = update
        listeners.forEach { it.onUpdate(update) }
        update.speak?.let(Speaker::say)
        if (update.rerouteWanted) scope.launch {
            // A failed reroute leaves the drive on its route; the engine asks again later.
            try { rerouteNow() } catch (e: Exception) { Log.i("DriveHub", "no reroute: ${e.message}") }
        }
        if (update.junctionsWanted) scope.launch {
            runCatching { engine.applyJunctions(engine.fetchJunctions()) }
        }
    }

    private fun adopt(newRoute: String) {
        routeJson = newRoute
        listeners.forEach { it.onRoute(newRoute) }
        facts()
    }

    /** Speed limits and cameras for the route now in force. */
    private fun facts() {
        scope.launch {
            try {
                Log.i("DriveHub", engine.loadRouteFacts())
            } catch (e: Exception) {
                Log.w("DriveHub", "route facts not loaded: ${e.message}")
            }
        }
    }
}
