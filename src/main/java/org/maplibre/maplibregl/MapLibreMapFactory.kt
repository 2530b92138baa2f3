package org.maplibre.maplibregl

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes a map view from the Dart side's [PgCreationParams] and serves its host API on channels
 * suffixed with the view id, until the view is disposed.
 */
class MapLibreMapFactory(
  private val messenger: BinaryMessenger,
  private val assetPath: (String) -> String,
) : PlatformViewFactory(MapLibreMapHostApi.codec) {
  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    val params = args as PgCreationParams
    val suffix = viewId.toString()
    val controller = MapLibreMapController(viewId, context, messenger, params, assetPath)
    MapLibreMapHostApi.setUp(messenger, MapHostApi(controller), suffix)
    return object : PlatformView by controller {
      override fun dispose() {
        MapLibreMapHostApi.setUp(messenger, null, suffix)
        controller.dispose()
      }
    }
  }
}
