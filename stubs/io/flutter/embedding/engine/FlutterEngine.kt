// Stand-in for the Flutter engine, which these machines can't run: holds the in-memory messenger
// and the texture registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val platformViewsController = PlatformViewsController(context)
    val plugins = PluginRegistry(this)

    fun destroy() = renderer.releaseAll()
}
