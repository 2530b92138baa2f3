// Stand-in for the Flutter engine, which these machines can't run: an Activity that creates a
// FlutterEngine, lets the app configure it and cleans it up.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    /** Registers the plugins that the Flutter tool lists in GeneratedPluginRegistrant, as the embedding does. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = GeneratedPluginRegistrant.registerWith(flutterEngine)

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it); it.destroy() }
        flutterEngine = null
        super.onDestroy()
    }
}
