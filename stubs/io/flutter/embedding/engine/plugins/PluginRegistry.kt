// Stand-in for the Flutter engine, which these machines can't run: the engine's plugins, each
// attached once when added.
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.FlutterEngine

class PluginRegistry(private val engine: FlutterEngine) {
    private val plugins = HashSet<Class<out FlutterPlugin>>()

    fun add(plugin: FlutterPlugin) {
        if (!plugins.add(plugin.javaClass)) return
        val binding = FlutterPlugin.FlutterPluginBinding(
            engine.context.applicationContext, engine.dartExecutor, engine.platformViewsController.registry,
        ) { "flutter_assets/$it" }
        plugin.onAttachedToEngine(binding)
    }
}
