/*
 * Checks, under Robolectric, how Pigeon message types turn into the MapLibre, Android and location
 * types the map code uses. It also checks the rules for filters, feature ids, collection text,
 * layer properties, asset icon ratios and error wrapping. Each test builds its inputs by hand,
 * calls one static converter or helper and compares the result with literal expected values, so no
 * map or view is created. Only the options test goes through a sink: RecordingSink stands in for
 * the receiver of the options and remembers which setters were called with what.
 */
package org.maplibre.maplibregl

import android.view.Gravity
import com.google.android.gms.location.Priority
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.TreeSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.style.layers.LayoutPropertyValue
import org.maplibre.android.style.layers.PaintPropertyValue
import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner

/** The conversions and rules the map jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
  /** Records each option the sink receives, by setter. */
  private class RecordingSink : MapLibreMapOptionsSink {
    /**
     * Keyed by a short label per setter. A setter with an empty body leaves no key, so the
     * expected map in the options test speaks only for the setters that record. A second call to
     * the same setter overwrites the earlier value.
     */
    val calls = LinkedHashMap<String, Any?>()
    override fun setLocationEngineProperties(request: LocationEngineRequest) { calls["engine"] = request }
    override fun setLocationSource(source: String) { calls["source"] = source }
    override fun setCameraTargetBounds(bounds: LatLngBounds?) { calls["bounds"] = bounds }
    override fun setCompassEnabled(compassEnabled: Boolean) { calls["compass"] = compassEnabled }
    override fun setStyleString(styleString: String) { calls["style"] = styleString }
    override fun setMinMaxZoomPreference(min: Float?, max: Float?) { calls["zoom"] = min to max }
    override fun setRotateGesturesEnabled(rotateGesturesEnabled: Boolean) {}
    override fun setScrollGesturesEnabled(scrollGesturesEnabled: Boolean) {}
    override fun setTiltGesturesEnabled(tiltGesturesEnabled: Boolean) {}
    override fun setZoomGesturesEnabled(zoomGesturesEnabled: Boolean) {}
    override fun setPanInertia(panInertia: Int) {}
    override fun setTrackCameraPosition(trackCameraPosition: Boolean) {}
    override fun setDoubleClickZoomEnabled(doubleClickZoomEnabled: Boolean) {}
    override fun setMyLocationEnabled(myLocationEnabled: Boolean) {}
    override fun setMyLocationTrackingMode(myLocationTrackingMode: Int) { calls["tracking"] = myLocationTrackingMode }
    override fun setMyLocationRenderMode(myLocationRenderMode: Int) {}
    override fun setMyLocationStyle(style: LocationPuckStyle) { calls["puck"] = style }
    override fun setLogoEnabled(logoEnabled: Boolean) {}
    override fun setLogoViewGravity(gravity: Int) {}
    override fun setLogoViewMargins(x: Int, y: Int) { calls["logoMargins"] = x to y }
    override fun setCompassGravity(gravity: Int) {}
    override fun setCompassViewMargins(x: Int, y: Int) {}
    override fun setAttributionEnabled(attributionEnabled: Boolean) {}
    override fun setAttributionButtonGravity(gravity: Int) {}
    override fun setAttributionButtonMargins(x: Int, y: Int) {}
    override fun setAttributionButtonColor(color: Int) { calls["attributionColor"] = color }
    override fun setForegroundLoadColor(color: Int) {}
    override fun setTranslucentTextureSurface(translucentTextureSurface: Boolean) {}
    override fun setFeatureTapsTriggersMapClick(featureTapsTriggersMapClick: Boolean) {}
    override fun setSymbolPlacementTransitionsEnabled(enabled: Boolean) {}
  }

  /**
   * The sink must see exactly the options that were set, scaled by the density argument 2f where
   * they are screen distances.
   */
  @Test
  fun optionsReachTheSinkOnlyWhenSetAndInDisplayUnits() {
    val sink = RecordingSink()
    // Margins (10.0, 4.4) at density 2 give 20 and 8.8, and the test expects 9, so the product is
    // not truncated. The Long colour 0xFF112233 arrives as its Int form, and the tracking mode
    // arrives as the raw number 3.
    PigeonConvert.applyMapOptions(
      PgMapOptions(
        cameraTargetBounds = PgCameraTargetBounds(null),
        logoViewMargins = PgScreenPoint(10.0, 4.4),
        attributionButtonColor = 0xFF112233,
        myLocationTrackingMode = PgMyLocationTrackingMode.TRACKING_GPS,
        myLocationStyle = PgMyLocationStyle(fillColor = 0x80FF0000, accuracyCircleEnabled = false),
        locationEngineProperties = PgLocationEngineProperties(intervalMs = 1000),
        locationSource = PgLocationSource.MANUAL,
      ),
      sink, 2f,
    )
    // A present wrapper without bounds lifts the limit; properties without an interval give no request.
    assertEquals(
      mapOf(
        "source" to "manual", "bounds" to null, "tracking" to 3,
        "puck" to LocationPuckStyle(0x80FF0000.toInt(), null, null, false, null, null),
        "logoMargins" to (20 to 9), "attributionColor" to 0xFF112233.toInt(),
      ),
      sink.calls,
    )
    // The raw 3 recorded above maps back to CameraMode.TRACKING_GPS, so the number the sink gets
    // and the camera mode agree.
    assertEquals(CameraMode.TRACKING_GPS, MapLibreMapController.cameraMode(3))
    assertEquals(RenderMode.GPS, MapLibreMapController.renderMode(PgMyLocationRenderMode.GPS.raw))
    // Gravity.START, unlike LEFT, follows layout direction, so a left position means the leading
    // edge.
    assertEquals(Gravity.BOTTOM or Gravity.START, Convert.toGravity(PgOrnamentViewPosition.BOTTOM_LEFT.raw))
  }

  @Test
  fun platformLocationRequestsKeepIntervalPriorityAndDisplacement() {
    // The converter returns a nullable request; with an interval set it must not be null, hence
    // the !!.
    val request = PigeonConvert.toLocationEngineRequest(
      PgLocationEngineProperties(interval = 2000, priority = PgLocationPriority.LOW_POWER, displacement = 5))!!
    // The MapLibre request becomes a fused-provider request, and interval, priority and
    // displacement must carry over unchanged, 5 becoming 5f metres.
    val fused = GMSLocationEngine.toRequest(request)
    assertEquals(2000L, fused.intervalMillis)
    assertEquals(Priority.PRIORITY_LOW_POWER, fused.priority)
    assertEquals(5f, fused.minUpdateDistanceMeters)
  }

  @Test
  fun cameraUpdatesReportCoordinatesBeforeOtherNonFiniteNumbers() {
    // Arguments run bearing, target, tilt, zoom, as the last check of this test shows. Here the
    // latitude is infinite and the zoom NaN, and the coordinate message must win over the general
    // one.
    val bad = PgCameraUpdateNewCameraPosition(PgCameraPosition(0.0, PgLatLng(Double.POSITIVE_INFINITY, 0.0), 0.0, Double.NaN))
    assertEquals("Latitude and longitude must be finite numbers.", PigeonConvert.nonFiniteReason(bad))
    val padding = PgCameraUpdateNewLatLngBounds(
      PgLatLngBounds(PgLatLng(0.0, 0.0), PgLatLng(1.0, 1.0)), PgEdgeInsets(0.0, Double.NEGATIVE_INFINITY, 0.0, 0.0))
    // Only one padding value is non-finite here, so the general message is expected.
    assertEquals("Zoom, bearing, tilt, offsets and padding must be finite numbers.", PigeonConvert.nonFiniteReason(padding))
    // A null second argument counts as absent, not as a non-finite number.
    assertNull(PigeonConvert.nonFiniteReason(PgCameraUpdateZoomBy(1.0, null)))
    // The distinct values 10, 1, 2, 20 and 3 show that each field lands in its own place.
    val position = PigeonConvert.toCameraPosition(PgCameraPosition(10.0, PgLatLng(1.0, 2.0), 20.0, 3.0))
    assertEquals(listOf(10.0, 1.0, 2.0, 20.0, 3.0),
      listOf(position.bearing, position.target!!.latitude, position.target!!.longitude, position.tilt, position.zoom))
  }

  @Test
  fun filtersMustBeOneJsonValueAndOnlyArraysFilter() {
    try {
      // Two arrays back to back are two JSON values, so parsing must fail with the FILTER_NOT_JSON
      // message rather than read only the first.
      PigeonConvert.parseFilterJson("[1] [2]")
      fail()
    } catch (e: IllegalStateException) {
      assertEquals(PigeonConvert.FILTER_NOT_JSON, e.message)
    }
    // Valid JSON that is not an array gives no filter.
    assertNull(PigeonConvert.toQueryFilter("true"))
    // The integer 1 comes back as 1.0, so numbers in a filter are carried as doubles.
    assertEquals("[\"==\", [\"get\", \"k\"], 1.0]", PigeonConvert.toQueryFilter("""["==",["get","k"],1]""").toString())
  }

  @Test
  fun featureIdsKeepTheirKindInJson() {
    val point = Point.fromLngLat(1.0, 2.0)
    // A numeric id string such as "42" is written as a JSON number, and "-0" as 0.
    assertTrue(FeatureJson.of(Feature.fromGeometry(point, JsonObject(), "42")).startsWith("{\"id\":42,"))
    assertTrue(FeatureJson.of(Feature.fromGeometry(point, JsonObject(), "-0")).startsWith("{\"id\":0,"))
    // The marker property keeps "42" a string in the output, and the marker itself is left out of
    // it.
    val marked = JsonObject().apply { addProperty(FeatureJson.STRING_ID_MARKER, true) }
    val json = FeatureJson.of(Feature.fromGeometry(point, marked, "42"))
    assertTrue(json.contains("\"id\":\"42\"") && !json.contains(FeatureJson.STRING_ID_MARKER))
    // Leading zeros would be lost in a number, so "007" stays a string.
    assertTrue(FeatureJson.of(Feature.fromGeometry(point, JsonObject(), "007")).contains("\"id\":\"007\""))
  }

  @Test
  fun collectionTextSwapsOnlyAKnownFeatureAndKeepsTheRest() {
    val text = FeatureCollectionText.parse(
      """{"type":"FeatureCollection","name":"n","features":[{"id":"1","p":1},{"id":2,"p":2}]}""")!!
    // The stored id is the string "1" while the replacement has the number 1, so ids match across
    // the two kinds. An id that is not present returns false.
    assertTrue(text.replace(JsonParser.parseString("""{"id":1,"p":9}""")))
    assertFalse(text.replace(JsonParser.parseString("""{"id":3,"p":9}""")))
    val out = JsonParser.parseString(text.toJson()).asJsonObject
    // Keys other than features, such as name, survive, and the replaced feature keeps its place:
    // the p values read 9 then 2.
    assertEquals("n", out["name"].asString)
    assertEquals(listOf(9, 2), out["features"].asJsonArray.map { it.asJsonObject["p"].asInt })
  }

  @Test
  fun layerPropertiesSplitIntoLayoutAndPaint() {
    // The split follows the whole property name, not its prefix: icon-size is layout but
    // icon-color is paint.
    val values = Convert.toPropertyValues(
      mapOf("icon-size" to 2, "icon-color" to "#fff", "line-cap" to "round", "fill-color" to listOf("get", "c")))
      .associateBy { it.name }
    // The Int 2 is stored as 2f.
    assertTrue(values["icon-size"] is LayoutPropertyValue && values["icon-size"]!!.value == 2f)
    assertTrue(values["icon-color"] is PaintPropertyValue)
    assertTrue(values["line-cap"] is LayoutPropertyValue)
    // A list value becomes an expression; ["get","c"] equals Expression.get("c").
    assertEquals(Expression.get("c"), values["fill-color"]!!.value)
  }

  @Test
  fun assetIconsTakeTheNextHigherRatioBelowTwoAndPastTheMidpointFromTwo() {
    // With ratios 1, 3 and 4, a ratio of 1.5 lies below two, so the next higher ratio, 3, is
    // taken. At 2.0 the midpoint of 1 and 3 is exactly 2 and is not passed, so 1 stays. At 2.5 the
    // midpoint is passed and 3 is taken. At 3.6 the midpoint 3.5 is passed and 4 is taken. A ratio
    // of 5 is above every ratio and takes the largest, 4.
    val ratios = TreeSet(listOf(1f, 3f, 4f))
    assertEquals(3f, AssetIcons.bestRatio(ratios, 1.5f))
    assertEquals(1f, AssetIcons.bestRatio(ratios, 2.0f))
    assertEquals(3f, AssetIcons.bestRatio(ratios, 2.5f))
    assertEquals(4f, AssetIcons.bestRatio(ratios, 3.6f))
    assertEquals(4f, AssetIcons.bestRatio(ratios, 5f))
  }

  @Test
  fun pigeonErrorsKeepTheirCodeAndValuesSurviveTheCodec() {
    // A PigeonError keeps its code, message and details as a three-element list; any other
    // throwable is reported under its simple class name.
    assertEquals(listOf("MAP_NOT_READY", "m", "d"), MessagesPigeonUtils.wrapError(PigeonError("MAP_NOT_READY", "m", "d")))
    assertEquals("IllegalStateException", MessagesPigeonUtils.wrapError(IllegalStateException("x"))[0])
    val options = PgMapOptions(
      panInertia = PgPanInertia.FAST, minMaxZoomPreference = PgMinMaxZoomPreference(1.0, null),
      cameraTargetBounds = PgCameraTargetBounds(PgLatLngBounds(PgLatLng(0.0, 1.0), PgLatLng(2.0, 3.0))),
      attributionButtonColor = 5L,
    )
    // One message mixes options holding nested wrappers with two camera updates, and the round
    // trip through the host API codec must give back an equal list.
    val message = listOf(options, PgCameraUpdateBearingTo(90.0), PgCameraUpdateZoomIn())
    val codec = MapLibreMapHostApi.codec
    assertEquals(message, codec.decodeMessage(codec.encodeMessage(message)))
    try {
      strings(listOf("a", 1))
      fail()
    } catch (e: ClassCastException) {
      // A non-string element is refused, so the call answers with an error.
    }
  }
}
