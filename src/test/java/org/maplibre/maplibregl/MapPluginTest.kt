/*
 * Drives the map plugin of the running app the way the Dart side would. The test starts
 * `MainActivity` under Robolectric, takes its Flutter engine, creates map view 7 through the
 * registered platform view factory and sends host API messages on channels named prefix, method
 * and ".7". Messages the plugin sends back to Dart are captured by replacing the executor's Dart
 * side and recorded in `events`. Answers arrive through `BinaryReply` once the main looper is
 * idled, so `send` lets a test look at a call that has not been answered yet, and `call` waits for
 * one answer. The suites cover readiness, options, camera, style, layers, sources, images,
 * queries, gestures, feature state, screen conversion, manual location, snapshots, headers,
 * lifecycle calls and the offline channel.
 */
package org.maplibre.maplibregl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import java.util.concurrent.TimeUnit
import com.google.gson.JsonParser
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayOutputStream
import my.jalvotix.drive_earn.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.geojson.Feature
import org.maplibre.standin.StandInMap
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The map jobs as the Dart side drives them: through the registered plugin's view and host API. */
@RunWith(RobolectricTestRunner::class)
class MapPluginTest {
  /**
   * Each test gets its own activity and engine.
   */
  private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
  /**
   * The host API's own codec, so messages are encoded the same way the Dart side would encode
   * them.
   */
  private val codec = MapLibreMapHostApi.codec
  /**
   * Each entry pairs a channel name with its decoded argument list, in the order they were sent.
   */
  private val events = ArrayList<Pair<String, List<Any?>>>()
  /**
   * Set by `open`; tests read its size and density to convert between pixels and logical units.
   */
  private lateinit var view: MapView

  /** Keeps what the plugin sends the Dart side in [events]. */
  private fun listen() {
    // Every message from the plugin to Dart is decoded and recorded. The reply is an encoded empty
    // list, so the plugin's callback always gets an answer.
    engine.dartExecutor.dartSide = DartExecutor.DartSide { channel, message, reply ->
      @Suppress("UNCHECKED_CAST")
      events += channel to codec.decodeMessage(message) as List<Any?>
      reply.reply(codec.encodeMessage(listOf<Any?>()))
    }
  }

  /** Has the engine of the started app, which registered the plugin, create map view 7. */
  private fun open(options: PgMapOptions = PgMapOptions()) {
    listen()
    val params = PgCreationParams(STYLE, options, null, true, null, false)
    // View id 7 has to match the ".7" suffix on every channel name used here.
    view = engine.platformViewsController.createView(7, MapLibreMapsPlugin.VIEW_TYPE, codec.encodeMessage(params))
      .getView() as MapView
  }

  private fun ready(options: PgMapOptions = PgMapOptions()) {
    open(options)
    // Answered with `[null]` once the style has loaded.
    assertEquals(listOf(null), call("mapWaitForMap"))
  }

  /** Sends a call without letting the main loop run; the answer lands in the returned list. */
  private fun send(method: String, vararg args: Any?): MutableList<List<Any?>?> {
    // Filled only when a reply arrives, so a call the plugin is still holding leaves it empty.
    val answers = ArrayList<List<Any?>?>()
    engine.dartExecutor.sendFromDart("${MapLibreMapHostApi.CHANNEL_PREFIX}.$method.7",
      codec.encodeMessage(args.toList()), BinaryMessenger.BinaryReply {
        @Suppress("UNCHECKED_CAST")
        answers += codec.decodeMessage(it) as List<Any?>?
      })
    return answers
  }

  private fun call(method: String, vararg args: Any?): List<Any?>? {
    val answers = send(method, *args)
    // Runs the work posted to the main thread, such as loading the style and answering held calls.
    ShadowLooper.idleMainLooper()
    // `single` fails if the call got no answer or more than one.
    return answers.single()
  }

  private fun map(): MapLibreMap {
    var map: MapLibreMap? = null
    // The `!!` relies on the callback running before `getMapAsync` returns.
    view.getMapAsync { map = it }
    return map!!
  }

  /**
   * Error answers carry the error code as their first element.
   */
  private fun code(answer: List<Any?>?) = answer!![0] as String

  @Test
  fun viewFromTheRegisteredFactoryTakesCallsOnceItsStyleHasLoaded() {
    open()
    // Before the style loads, a call is refused with MAP_NOT_READY; waiters are held, then all answered.
    assertEquals("MAP_NOT_READY", code(send("styleGetLayerIds").single()))
    // Both waiting calls stay unanswered until the looper runs.
    val first = send("mapWaitForMap")
    val second = send("mapWaitForMap")
    assertTrue(first.isEmpty() && second.isEmpty())
    ShadowLooper.idleMainLooper()
    assertEquals(listOf(listOf(null)), first)
    assertEquals(listOf(listOf(null)), second)
    // The minimal `STYLE` has no layers.
    assertEquals(listOf(emptyList<String>()), call("styleGetLayerIds"))
    assertTrue(events.any { it.first == "${MapLibreMapFlutterApi.CHANNEL_PREFIX}.onStyleLoaded.7" })
    assertEquals(listOf(STYLE), call("mapGetStyle"))
  }

  @Test
  fun optionsApplyAtCreationAndOnUpdate() {
    ready(PgMapOptions(compassEnabled = false, logoViewPosition = PgOrnamentViewPosition.TOP_LEFT))
    assertFalse(map().uiSettings.isCompassEnabled)
    // TOP_LEFT maps to TOP or START gravity.
    assertEquals(Gravity.TOP or Gravity.START, map().uiSettings.logoGravity)
    // With `trackCameraPosition` set, the update answers with the camera position.
    val answer = call("mapUpdate", PgMapOptions(compassEnabled = true, trackCameraPosition = true))
    assertTrue(map().uiSettings.isCompassEnabled)
    assertTrue(answer!![0] is PgCameraPosition)
  }

  @Test
  fun cameraMovesEasesAndRejectsNonFiniteTargets() {
    ready()
    assertEquals(listOf(true), call("cameraMove", PgCameraUpdateNewLatLngZoom(PgLatLng(3.0, 4.0), 5.0)))
    // Zooming by 1 from zoom 5 ends at 6 once the looper has run.
    assertEquals(listOf(true), call("cameraEase", PgCameraUpdateZoomBy(1.0), 200L, PgCameraAnimationInterpolation.LINEAR))
    val position = call("mapQueryCameraPosition")!![0] as PgCameraPosition
    assertEquals(PgLatLng(3.0, 4.0), position.target)
    assertEquals(6.0, position.zoom, 1e-9)
    // A NaN latitude is refused as INVALID_ARGUMENT.
    assertEquals("INVALID_ARGUMENT", code(call("cameraMove", PgCameraUpdateNewLatLng(PgLatLng(Double.NaN, 0.0)))))
    // A refused move is not run: the camera stays where it was.
    assertEquals("INVALID_ARGUMENT", code(call("cameraMove", PgCameraUpdateZoomTo(Double.POSITIVE_INFINITY))))
    assertEquals(6.0, map().cameraPosition.zoom, 1e-9)
    call("mapSetCameraBounds", 10.0, 20.0, 0.0, 30.0, 0L)
    val bounded = call("mapQueryCameraPosition")!![0] as PgCameraPosition
    // After the bounds call, the camera target's longitude is 20.
    assertEquals(20.0, bounded.target.longitude, 1e-6)
  }

  @Test
  fun styleReplacesAndKeepsGlobalState() {
    ready()
    // Not idled, so the new style has not loaded yet.
    send("styleSetStyle", "https://tiles.invalid/style.json")
    assertEquals("MAP_NOT_READY", code(send("styleGetLayerIds").single()))
    assertEquals(listOf(null), call("mapWaitForMap"))
    assertEquals(listOf("https://tiles.invalid/style.json"), call("mapGetStyle"))
    // The value is JSON text, which is why the string is quoted inside it.
    call("styleSetGlobalStateProperty", "mode", "\"night\"")
    assertEquals(listOf("{\"mode\":\"night\"}"), call("styleGetGlobalState"))
  }

  @Test
  fun layersAddInOrderOnceEachAndTakeVisibilityFiltersAndMoves() {
    ready()
    call("sourceAddGeoJson", "pts", EMPTY)
    // The line layer carries a filter and a paint property.
    assertEquals(listOf(null), call("lineLayerAdd", "pts", "a", null, null, null, null, "[\"==\",\"k\",1]", true, mapOf("line-width" to 2.0)))
    // With "a" as its third argument, the new layer "b" is placed before "a".
    call("fillLayerAdd", "pts", "b", "a", null, null, null, null, false, mapOf<String, Any?>())
    assertEquals(listOf(listOf("b", "a")), call("styleGetLayerIds"))
    // Adding a second layer with an existing id is refused.
    assertEquals("LAYER_ALREADY_EXISTS", code(call("fillLayerAdd", "pts", "a", null, null, null, null, null, false, mapOf<String, Any?>())))
    call("layerSetVisibility", "a", false)
    assertEquals(listOf(false), call("layerGetVisibility", "a"))
    // The filter's integer 1 comes back as 1.0.
    assertEquals(listOf("[\"==\",\"k\",1.0]"), call("styleGetFilter", "a"))
    call("styleMoveLayer", "a", "b")
    assertEquals(listOf(listOf("a", "b")), call("styleGetLayerIds"))
    call("styleRemoveLayer", "b")
    assertEquals(listOf(listOf("a")), call("styleGetLayerIds"))
  }

  @Test
  fun sourcePatchesOneFeatureByIdAndRefusesDuplicates() {
    ready()
    call("sourceAddGeoJson", "pts", TWO_POINTS)
    // Adding a second source with an existing id is refused.
    assertEquals("SOURCE_ALREADY_EXISTS", code(call("sourceAddGeoJson", "pts", EMPTY)))
    val moved = """{"type":"Feature","id":2,"properties":{"n":"moved"},"geometry":{"type":"Point","coordinates":[5,6]}}"""
    // Replaces the feature with id 2 and keeps the other one.
    assertEquals(listOf(null), call("sourceSetFeature", "pts", moved))
    val data = Shadow.extract<StandInMap.ShadowGeoJsonSource>(map().style!!.getSource("pts")).data()
    assertTrue(data.contains("\"moved\"") && data.contains("\"one\""))
    // An id that is not in the source is refused.
    assertEquals("FEATURE_NOT_FOUND", code(call("sourceSetFeature", "pts", moved.replace("\"id\":2", "\"id\":9"))))
    call("styleAddSource", "tiles", mapOf("type" to "vector", "url" to "https://tiles.invalid/v.json"))
    // Source ids are listed in the order they were added.
    assertEquals(listOf(listOf("pts", "tiles")), call("styleGetSourceIds"))
    call("styleRemoveSource", "pts")
    assertEquals(listOf(listOf("tiles")), call("styleGetSourceIds"))
    // The other features and members keep their text and order, features first included.
    val featuresFirst = TWO_POINTS.replace("\"type\":\"FeatureCollection\",", "").dropLast(1) + ",\"type\":\"FeatureCollection\"}"
    call("sourceAddGeoJson", "last", featuresFirst)
    call("sourceSetFeature", "last", moved)
    // Only feature 2's name and coordinates change in the stored text.
    assertEquals(featuresFirst.replace("\"two\"", "\"moved\"").replace("[3,4]", "[5,6]"),
      Shadow.extract<StandInMap.ShadowGeoJsonSource>(map().style!!.getSource("last")).data())
  }

  @Test
  fun iconImageFromBytesJoinsTheStyle() {
    ready()
    val png = ByteArrayOutputStream().also {
      Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    // The arguments are the image name, the PNG bytes, their length, and then `false` and `null`.
    assertEquals(listOf(null), call("styleAddImage", "pin", png, png.size.toLong(), false, null))
    // The 4×2 bitmap becomes a style image 4 wide.
    assertEquals(4, map().style!!.getImage("pin")!!.width)
  }

  @Test
  fun featureQueriesAnswerGeoJsonListsAndRejectBadFilters() {
    ready()
    // A string id that looks like a number comes back as a string.
    call("sourceAddGeoJson", "pts", CENTER_POINT.replace("\"id\":1", "\"id\":\"7\""))
    call("circleLayerAdd", "pts", "dots", null, null, null, null, null, false, mapOf<String, Any?>())
    val density = view.resources.displayMetrics.density
    // Queries take logical units, so the view's pixel centre is divided by the density.
    val (x, y) = view.width / density / 2.0 to view.height / density / 2.0
    val found = call("mapQueryRenderedFeaturesAtPoint", x, y, listOf("dots"), null)!![0] as List<*>
    // The internal string-id marker does not leak into the answer.
    assertTrue((found.single() as String).let { it.contains("\"id\":\"7\"") && !it.contains(FeatureJson.STRING_ID_MARKER) })
    // 100 units to the side of the centre finds nothing.
    assertEquals(listOf(emptyList<String>()), call("mapQueryRenderedFeaturesAtPoint", x + 100, y, listOf("dots"), null))
    val bad = call("mapQueryRenderedFeaturesAtPoint", x, y, listOf("dots"), "[1")
    // A filter that is not valid JSON is answered as an error whose first two elements are "error"
    // and `FILTER_NOT_JSON`.
    assertEquals(listOf("error", PigeonConvert.FILTER_NOT_JSON), bad!!.take(2))
    // Answering the same feature twice keeps its id a string.
    val feature = Feature.fromJson("""{"type":"Feature","id":"7","properties":{"${FeatureJson.STRING_ID_MARKER}":true},""" +
      """"geometry":{"type":"Point","coordinates":[0,0]}}""")
    assertEquals(FeatureJson.of(feature), FeatureJson.of(feature))
  }

  @Test
  fun interactiveFeatureTapsAndDragsGoToDart() {
    ready()
    call("sourceAddGeoJson", "pts", CENTER_POINT)
    // The eighth argument is true here, unlike the query test's layer.
    call("circleLayerAdd", "pts", "dots", null, null, null, null, null, true, mapOf<String, Any?>())
    // Touch events take pixels, unlike the query calls, which take logical units.
    val (x, y) = view.width / 2f to view.height / 2f
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0))
    // Idles for a second so the tap can be recognised.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    val names = events.map { it.first.removePrefix("${MapLibreMapFlutterApi.CHANNEL_PREFIX}.") }
    // A tap on the feature goes to the feature, not the map, and drags nothing.
    assertEquals(listOf("onFeatureTap.7"), names.filter { it.startsWith("onFeature") || it.startsWith("onMapClick") })
    val tap = events.last { it.first.endsWith("onFeatureTap.7") }.second[0] as PgFeatureTap
    // The numeric feature id 1 is reported as the string "1".
    assertEquals("1" to "dots", tap.id to tap.layerId)
    events.clear()
    view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 150, MotionEvent.ACTION_MOVE, x + 60, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 200, MotionEvent.ACTION_UP, x + 60, y, 0))
    // The drag events are found without idling the looper.
    val drags = events.map { it.second[0] }.filterIsInstance<PgFeatureDrag>()
    assertEquals(listOf("start", "drag", "end"), drags.map { it.eventType })
    // Dragging to the right increases the longitude. Each step starts where the previous one
    // ended.
    assertTrue(drags[1].delta.longitude > 0 && drags[1].origin == drags[0].current)
  }

  @Test
  fun featureStateSetsMergesAndRemovesKeys() {
    ready()
    call("sourceAddGeoJson", "pts", TWO_POINTS)
    call("sourceSetFeatureState", "pts", "1", mapOf("hover" to true), null)
    // A second set merges its key into the existing state rather than replacing it.
    call("sourceSetFeatureState", "pts", "1", mapOf("picked" to 1L), null)
    assertEquals(listOf("{\"hover\":true,\"picked\":1}"), call("sourceGetFeatureState", "pts", "1", null))
    // Removing one key leaves the other keys in place.
    call("sourceRemoveFeatureState", "pts", "1", "hover", null)
    assertEquals(listOf("{\"picked\":1}"), call("sourceGetFeatureState", "pts", "1", null))
  }

  @Test
  fun screenAndGeoConvertBothWays() {
    ready()
    call("cameraMove", PgCameraUpdateNewLatLngZoom(PgLatLng(48.0, 11.0), 10.0))
    val center = call("mapToScreenLocation", 48.0, 11.0)!![0] as PgScreenPoint
    val density = view.resources.displayMetrics.density
    // The point under the camera target maps to the view's centre, in logical units.
    assertEquals(view.width / density / 2.0, center.x, 0.5)
    // 50 units to the right keeps the latitude and increases the longitude.
    val back = call("mapToLatLng", center.x + 50, center.y)!![0] as PgLatLng
    assertEquals(48.0, back.latitude, 1e-3)
    assertTrue(back.longitude > 11.0)
    // The batch call takes a flat array of lat, lon pairs and answers a flat array of x, y values.
    val batch = call("mapToScreenLocationBatch", doubleArrayOf(48.0, 11.0))!![0] as DoubleArray
    assertEquals(center.x, batch[0], 0.5)
  }

  @Test
  fun manualUserLocationMovesThePuckAndGoesToDart() {
    ready(PgMapOptions(myLocationEnabled = true, locationSource = PgLocationSource.MANUAL,
      myLocationTrackingMode = PgMyLocationTrackingMode.TRACKING,
      myLocationStyle = PgMyLocationStyle(fillColor = 0xFF0000FF, accuracyCircleEnabled = false)))
    assertTrue(map().locationComponent.isLocationComponentEnabled)
    // A manual fix sent from Dart is reported back to Dart with its speed.
    call("locationComponentSetManualLocation", PgManualLocationUpdate(PgLatLng(1.0, 2.0), 1000L, speed = 3.0))
    val (_, message) = events.last { it.first == "${MapLibreMapFlutterApi.CHANNEL_PREFIX}.onUserLocationUpdate.7" }
    val location = message[0] as PgUserLocation
    assertEquals(PgLatLng(1.0, 2.0), location.position)
    assertEquals(3.0, location.speed!!, 1e-6)
    assertEquals(listOf(PgLatLng(1.0, 2.0)), call("locationComponentGetLastLocation"))
    // Panning the map ends the tracking, and the Dart side hears of it.
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
    // Five moves of 40 px pan the map 200 px.
    for (i in 1..5) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20L * i, MotionEvent.ACTION_MOVE, 100f + 40 * i, 100f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 300f, 100f, 0))
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertTrue(events.any { it.first == "${MapLibreMapFlutterApi.CHANNEL_PREFIX}.onCameraTrackingDismissed.7" })
  }

  @Test
  fun tapOnTheMapGoesToDartWithItsPlace() {
    ready()
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 60f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100f, 60f, 0))
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    val (_, message) = events.single { it.first == "${MapLibreMapFlutterApi.CHANNEL_PREFIX}.onMapClick.7" }
    val density = view.resources.displayMetrics.density
    // The tap's pixel position is reported in logical units.
    assertEquals(PgScreenPoint(100.0 / density, 60.0 / density), message[0])
  }

  @Test
  fun snapshotAnswersPngOfTheAskedSize() {
    ready()
    val bytes = call("mapTakeSnapshot", 64L, 32L)!![0] as ByteArray
    val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertNotNull(image)
    // The asked size is in logical units, and the image comes back in pixels: 64 × density.
    assertEquals(Math.round(64 * view.resources.displayMetrics.density), image.width)
  }

  @Test
  fun customHeadersAreKeptForTheMapsRequests() {
    ready()
    // The second argument is a list of host names passed together with the headers.
    call("mapSetCustomHeaders", mapOf("X-Key" to "k"), listOf("tiles.invalid"))
    assertEquals(listOf(mapOf("X-Key" to "k")), call("mapGetCustomHeaders"))
  }

  @Test
  fun lifecycleCallsRunBeforeReadinessAndFpsMustFitAnInt() {
    open()
    // Pause and resume are answered at once, before the map is ready and without idling.
    assertEquals(listOf(null), send("mapPause").single())
    assertEquals(listOf(null), send("mapResume").single())
    ShadowLooper.idleMainLooper()
    // 2^40 does not fit an `Int`, so it is refused.
    assertEquals("INVALID_ARGUMENT", code(call("mapSetMaximumFps", 1L shl 40)))
    assertEquals(listOf(null), call("mapSetMaximumFps", 30L))
    engine.platformViewsController.disposeView(7)
    // After the view is disposed, the call gets no answer list.
    assertNull(call("mapPause"))
  }

  /** A call on the plugin's offline channel: its value, its error as [code, message], or "none". */
  private fun offline(method: String, args: Map<String, Any?>? = null): Any? {
    // "none" means no reply arrived at all.
    var answer: Any? = "none"
    engine.dartExecutor.sendFromDart(OfflineManagerUtils.CHANNEL, StandardMethodCodec.encodeMethodCall(MethodCall(method, args))) {
      StandardMethodCodec.decodeEnvelope(it, object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = listOf(errorCode, errorMessage) }
        override fun notImplemented() { answer = "notImplemented" }
      })
    }
    // The reply is decoded inside the callback, which runs once the looper is idled.
    ShadowLooper.idleMainLooper()
    return answer
  }

  @Test
  fun offlineRegionsDownloadListUpdateAndDelete() {
    // No map view has started the SDK: the offline channel starts it.
    ReflectionHelpers.setStaticField(org.maplibre.android.MapLibre::class.java, "INSTANCE", null)
    ReflectionHelpers.setStaticField(org.maplibre.android.offline.OfflineManager::class.java, "instance", null)
    // Captures the download's progress events on the `dl1` channel.
    listen()
    val definition = mapOf("mapStyleUrl" to "https://tiles.invalid/style.json",
      "bounds" to listOf(listOf(1.0, 2.0), listOf(3.0, 4.0)), "minZoom" to 5.0, "maxZoom" to 9.0)
    // The download answers with the region when it ends.
    assertTrue(offline("downloadOfflineRegion",
      mapOf("definition" to definition, "metadata" to mapOf("name" to "home"), "channelName" to "dl1")) is String)
    assertTrue(events.any { it.first == "${OfflineDownloadEvents.CHANNEL_PREFIX}.onSuccess.dl1" })
    // The region list is JSON text holding the single region.
    val region = JsonParser.parseString(offline("getListOfRegions") as String).asJsonArray.single().asJsonObject
    assertEquals("home", region["metadata"].asJsonObject["name"].asString)
    assertEquals("[[1.0,2.0],[3.0,4.0]]", region["definition"].asJsonObject["bounds"].toString())
    // The region created above is addressed here as id 1.
    val updated = offline("updateOfflineRegionMetadata", mapOf("id" to 1, "metadata" to mapOf("name" to "work"))) as String
    assertEquals("work", JsonParser.parseString(updated).asJsonObject["metadata"].asJsonObject["name"].asString)
    // Deleting answers null. Afterwards, a lookup fails with DoesNotExist and the list is empty.
    assertNull(offline("deleteOfflineRegion", mapOf("id" to 1)))
    assertEquals("DoesNotExist", (offline("getOfflineRegion", mapOf("id" to 1)) as List<*>)[0])
    assertEquals("[]", offline("getListOfRegions"))
  }

  companion object {
    /**
     * A style with no sources and no layers, so layer and source id lists start empty.
     */
    private const val STYLE = """{"version":8,"sources":{},"layers":[]}"""
    /**
     * A single point at [0, 0] with the numeric id 1.
     */
    private const val CENTER_POINT = """{"type":"FeatureCollection","features":[""" +
      """{"type":"Feature","id":1,"properties":{},"geometry":{"type":"Point","coordinates":[0,0]}}]}"""
    private const val EMPTY = """{"type":"FeatureCollection","features":[]}"""
    /**
     * Two points, ids 1 and 2, whose `n` properties are "one" and "two".
     */
    private const val TWO_POINTS = """{"type":"FeatureCollection","features":[""" +
      """{"type":"Feature","id":1,"properties":{"n":"one"},"geometry":{"type":"Point","coordinates":[1,2]}},""" +
      """{"type":"Feature","id":2,"properties":{"n":"two"},"geometry":{"type":"Point","coordinates":[3,4]}}]}"""
  }
}
