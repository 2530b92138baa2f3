package org.maplibre.maplibregl

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapPluginTest {
  private val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
  private val engine = activity.flutterEngine!!

  private fun call(method: String, vararg args: Any?): List<Any?>? {
    var answer: List<Any?>? = null
    engine.dartExecutor.sendFromDart("${MapLibreMapHostApi.CHANNEL_PREFIX}.$method.7",
      MapLibreMapHostApi.codec.encodeMessage(args.toList()), BinaryMessenger.BinaryReply {
        @Suppress("UNCHECKED_CAST")
        answer = MapLibreMapHostApi.codec.decodeMessage(it) as List<Any?>?
      })
    ShadowLooper.idleMainLooper()
    return answer
  }

  @Test
  fun createsMapView() {
    GeneratedPluginRegistrant.registerWith(engine)
    val params = PgCreationParams("{\"version\":8,\"sources\":{},\"layers\":[]}", PgMapOptions(), null, true, null, false)
    val view = engine.platformViewsController.createView(7, MapLibreMapsPlugin.VIEW_TYPE,
      MapLibreMapHostApi.codec.encodeMessage(params))
    org.robolectric.shadows.ShadowLog.stream = System.out
    ShadowLooper.idleMainLooper()
    println(view.getView())
    println(call("mapWaitForMap"))
    println(call("styleGetLayerIds"))
    println(call("sourceAddGeoJson", "pts", "{\"type\":\"FeatureCollection\",\"features\":[]}"))
    println(call("fillLayerAdd", "pts", "fill", null, null, null, null, "[\"==\",\"k\",1]", true, mapOf("fill-color" to "red", "fill-opacity" to 0.5)))
    println(call("fillLayerAdd", "pts", "fill", null, null, null, null, null, true, mapOf<String, Any>()))
    println(call("styleGetLayerIds"))
    println(call("styleGetFilter", "fill"))
    println(call("styleGetLayerProperties", "fill"))
    println(call("cameraMove", PgCameraUpdateNewLatLngZoom(PgLatLng(3.0, 4.0), 5.0)))
    println(call("mapQueryCameraPosition"))
    println(call("cameraAnimate", PgCameraUpdateZoomTo(9.0), 100L))
    println(call("mapQueryCameraPosition"))
    println(call("sourceSetFeatureState", "pts", "1", mapOf("hover" to true), null))
    println(call("sourceGetFeatureState", "pts", "1", null))
  }
}
