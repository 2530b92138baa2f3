// Stand-in for the Flutter engine, which these machines can't run: the engine's plugins, each
// attached once when added and detached when removed.
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.FlutterEngine

class PluginRegistry(private val engine: FlutterEngine) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, Pair<FlutterPlugin, FlutterPlugin.FlutterPluginBinding>>()

    fun add(plugin: FlutterPlugin) {
        if (plugin.javaClass in plugins) return
        val binding = FlutterPlugin.FlutterPluginBinding(
            engine.context.applicationContext, engine, engine.dartExecutor, engine.platformViewsController.registry,
        ) { "flutter_assets/$it" }
        plugins[plugin.javaClass] = plugin to binding
        plugin.onAttachedToEngine(binding)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = pluginClass in plugins

    fun remove(pluginClass: Class<out FlutterPlugin>) {
        plugins.remove(pluginClass)?.let { (plugin, binding) -> plugin.onDetachedFromEngine(binding) }
    }

    fun removeAll() = plugins.keys.toList().forEach(::remove)
}
