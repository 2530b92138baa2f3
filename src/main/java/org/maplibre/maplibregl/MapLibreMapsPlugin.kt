package org.maplibre.maplibregl

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** The map plugin: registers the map view factory and the offline channel when the engine adds it. */
class MapLibreMapsPlugin : FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    binding.platformViewRegistry.registerViewFactory(
      VIEW_TYPE, MapLibreMapFactory(binding.binaryMessenger, binding.flutterAssets::getAssetFilePathByName))
    OfflineManagerUtils.register(binding.applicationContext, binding.binaryMessenger)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  companion object {
    /** The view type the Dart side asks the engine for. */
    const val VIEW_TYPE = "org.maplibre.maplibregl/mapview"
  }
}
