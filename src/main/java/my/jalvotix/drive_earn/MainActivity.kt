/*
 * Hosts the Flutter UI and wires it to the native side. onCreate installs crash notes, trip
 * recording and earn sessions, and configureFlutterEngine creates four bridges on the engine's
 * messenger and registers three method channels: crash notes, keep-screen-on and local data wipe.
 * cleanUpFlutterEngine disposes the bridges again. Permission and activity results, and the
 * start/stop visibility of the UI, are forwarded to the bridges and to DashcamHub.
 */
package my.jalvotix.drive_earn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import my.jalvotix.drive_earn.dashcam.DashcamBridge
import my.jalvotix.drive_earn.dashcam.DashcamHub
import my.jalvotix.drive_earn.earn.EarnSessionBridge
import my.jalvotix.drive_earn.earn.EarnSessionHub
import my.jalvotix.drive_earn.engine.EngineBridge
import my.jalvotix.drive_earn.engine.TripRecorder
import my.jalvotix.drive_earn.engine.TripsBridge

class MainActivity : FlutterActivity() {
    /**
     * Each bridge exists only between configureFlutterEngine and cleanUpFlutterEngine; the safe
     * calls below make callbacks outside that window do nothing.
     */
    private var engineBridge: EngineBridge? = null
    private var dashcamBridge: DashcamBridge? = null
    private var tripsBridge: TripsBridge? = null
    private var earnBridge: EarnSessionBridge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, so the engine start is covered too.
        CrashNotes.install(this)
        super.onCreate(savedInstanceState)
        TripRecorder.install(this)
        EarnSessionHub.install(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        engineBridge = EngineBridge(this, messenger)
        dashcamBridge = DashcamBridge(this, messenger, flutterEngine.renderer)
        tripsBridge = TripsBridge(this, messenger)
        earnBridge = EarnSessionBridge(this, messenger)
        // Crash notes: hand the pending ones to Dart, or mark them answered.
        MethodChannel(messenger, "my.jalvotix.drive_earn/crash")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "pending" -> result.success(CrashNotes.pending(this))
                    "clear" -> { CrashNotes.clear(this); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        // Keeps the screen on while Dart asks for it.
        MethodChannel(messenger, "my.jalvotix.drive_earn/screen")
            .setMethodCallHandler { call, result ->
                if (call.method == "keepOn") {
                    // A missing or non-Boolean argument is taken as false, so the flag is cleared.
                    val on = call.arguments as? Boolean ?: false
                    // The window flag must be changed on the UI thread, so it is posted there.
                    // Dart gets its reply right away, possibly before the flag is applied.
                    runOnUiThread { applyKeepOn(on, this) }
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        // Wipes all local app data through ActivityManager.clearApplicationUserData.
        MethodChannel(messenger, "my.jalvotix.drive_earn/device")
            .setMethodCallHandler { call, result ->
                if (call.method == "wipeLocalData") {
                    val am = getSystemService(android.app.ActivityManager::class.java)
                    // Dart receives the Boolean that clearApplicationUserData returns.
                    result.success(am.clearApplicationUserData())
                } else {
                    result.notImplemented()
                }
            }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Each bridge is disposed and then set to null, so a later configure starts with new
        // instances and stale ones are not called.
        engineBridge?.dispose(); engineBridge = null
        dashcamBridge?.dispose(); dashcamBridge = null
        tripsBridge?.dispose(); tripsBridge = null
        earnBridge?.dispose(); earnBridge = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The same request code goes to both bridges.
        engineBridge?.onPermissionResult(requestCode)
        dashcamBridge?.onPermissionResult(requestCode)
    }

    override fun onStart() {
        super.onStart()
        // Visibility is set after super.onStart here, and before super.onStop below.
        DashcamHub.setUiVisible(true)
    }

    override fun onStop() {
        DashcamHub.setUiVisible(false)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the trips bridge receives activity results.
        tripsBridge?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * applyKeepOn takes the activity as a parameter, so it uses no instance state.
     */
    companion object {
        /** Sets or clears FLAG_KEEP_SCREEN_ON on the activity's window.
         *  Must run on the UI thread. */
        private fun applyKeepOn(on: Boolean, activity: Activity) {
            if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
