/*
 * Converts Pigeon message values from the Dart side into MapLibre Android SDK objects.
 * applyMapOptions forwards each present option to a MapLibreMapOptionsSink, passing enum values
 * through their raw field and scaling margins by density. For camera moves, nonFiniteReason can
 * reject a PgCameraUpdate before toCameraUpdate builds it; pixel-based cases go to Convert with
 * the map and density. Filter strings pass through parseFilterJson, which reuses one shared Gson
 * adapter, and then toQueryFilter.
 */
package org.maplibre.maplibregl

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.IOException
import java.io.StringReader

import kotlin.math.abs

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.expressions.Expression

import com.google.gson.JsonParseException

/**
 * Conversions from the Pigeon message types to the MapLibre SDK types.
 */
object PigeonConvert {
  /** Message of the failure for a filter that is not valid JSON. */
  const val FILTER_NOT_JSON = "Not valid JSON."

  /**
   * Built once and reused by every parseFilterJson call; it reads exactly one JSON value from a
   * reader.
   */
  private val jsonElementAdapter = Gson().getAdapter(TypeToken.get(JsonElement::class.java))

  /** Each option of [options] that is present, applied to [sink].
   * [density] scales the logo/compass/attribution button margins to the display's pixels. */
  @JvmStatic
  fun applyMapOptions(options: PgMapOptions, sink: MapLibreMapOptionsSink, density: Float) {
    // Logical pixels to display pixels.
    fun pixels(value: Double): Int = Convert.toPixels(value, density)

    // The sink is called only when toLocationEngineRequest returns a request, so properties
    // without an interval are skipped.
    options.locationEngineProperties?.let { toLocationEngineRequest(it)?.let(sink::setLocationEngineProperties) }
    options.locationSource?.let {
      // An exhaustive when over the enum, so adding a PgLocationSource constant needs a branch
      // here.
      val source: String = when (it) {
        PgLocationSource.PLATFORM -> "platform"
        PgLocationSource.MANUAL -> "manual"
      }
      sink.setLocationSource(source)
    }
    // A present cameraTargetBounds whose bounds is null still calls the sink, with null.
    // Everywhere else an absent option makes no call at all.
    options.cameraTargetBounds?.let { sink.setCameraTargetBounds(it.bounds?.run(::toLatLngBounds)) }
    options.compassEnabled?.let(sink::setCompassEnabled)
    options.styleString?.let(sink::setStyleString)
    // Either limit may be null on its own, and both are narrowed from Double to Float.
    options.minMaxZoomPreference?.let { sink.setMinMaxZoomPreference(it.minZoom?.toFloat(), it.maxZoom?.toFloat()) }
    options.rotateGesturesEnabled?.let(sink::setRotateGesturesEnabled)
    options.scrollGesturesEnabled?.let(sink::setScrollGesturesEnabled)
    options.tiltGesturesEnabled?.let(sink::setTiltGesturesEnabled)
    options.panInertia?.let { sink.setPanInertia(it.raw) }
    options.trackCameraPosition?.let(sink::setTrackCameraPosition)
    options.zoomGesturesEnabled?.let(sink::setZoomGesturesEnabled)
    options.doubleClickZoomEnabled?.let(sink::setDoubleClickZoomEnabled)
    options.myLocationEnabled?.let(sink::setMyLocationEnabled)
    options.myLocationTrackingMode?.let { sink.setMyLocationTrackingMode(it.raw) }
    options.myLocationRenderMode?.let { sink.setMyLocationRenderMode(it.raw) }
    options.myLocationStyle?.let { sink.setMyLocationStyle(LocationPuckStyle.from(it)) }
    options.logoEnabled?.let(sink::setLogoEnabled)
    options.logoViewPosition?.let { sink.setLogoViewGravity(it.raw) }
    options.logoViewMargins?.let {
      sink.setLogoViewMargins(pixels(it.x), pixels(it.y))
    }
    options.compassViewPosition?.let { sink.setCompassGravity(it.raw) }
    options.compassViewMargins?.let {
      sink.setCompassViewMargins(pixels(it.x), pixels(it.y))
    }
    options.attributionEnabled?.let(sink::setAttributionEnabled)
    options.attributionButtonPosition?.let { sink.setAttributionButtonGravity(it.raw) }
    options.attributionButtonMargins?.let {
      sink.setAttributionButtonMargins(pixels(it.x), pixels(it.y))
    }
    // The color is narrowed with toInt before it reaches the sink.
    options.attributionButtonColor?.let { sink.setAttributionButtonColor(it.toInt()) }
    options.foregroundLoadColor?.let { sink.setForegroundLoadColor(it.toInt()) }
    options.translucentTextureSurface?.let(sink::setTranslucentTextureSurface)
    options.featureTapsTriggersMapClick?.let(sink::setFeatureTapsTriggersMapClick)
    options.symbolPlacementTransitionsEnabled?.let(sink::setSymbolPlacementTransitionsEnabled)
  }

  @JvmStatic
  fun isFinite(latLng: PgLatLng): Boolean =
    StyleChecks.isFinite(latLng.latitude, latLng.longitude)

  /**
   * True only when all four corners are finite, listed in the same order toLatLngQuad uses.
   */
  @JvmStatic
  fun isFinite(quad: PgLatLngQuad): Boolean = listOf(
    quad.topLeft,
    quad.topRight,
    quad.bottomRight,
    quad.bottomLeft,
  ).all { isFinite(it) }

  /**
   * Why [update] cannot be handled, or null if it can: coordinates are checked first, then
   * the remaining numbers.
   */
  @JvmStatic
  fun nonFiniteReason(update: PgCameraUpdate): String? {
    // Only updates that carry coordinates add points. A bounds update adds both of its corners.
    val points = when (update) {
      is PgCameraUpdateNewCameraPosition -> listOf(update.cameraPosition.target)
      is PgCameraUpdateNewLatLng -> listOf(update.latLng)
      is PgCameraUpdateNewLatLngBounds -> listOf(update.bounds.southwest, update.bounds.northeast)
      is PgCameraUpdateNewLatLngZoom -> listOf(update.latLng)
      else -> emptyList()
    }
    // The coordinate check runs first, so an update with both a bad coordinate and a bad zoom
    // reports the coordinate message.
    if (points.any { !isFinite(it) }) {
      return "Latitude and longitude must be finite numbers."
    }
    // This when has no else branch, so it must cover every update type. For ZoomBy, listOfNotNull
    // drops the absent focus coordinates, so only the amount is checked when there is no focus.
    val numbers = when (update) {
      is PgCameraUpdateNewCameraPosition ->
        update.cameraPosition.run { listOf(bearing, tilt, zoom) }
      is PgCameraUpdateNewLatLngBounds ->
        update.padding.run { listOf(top, left, bottom, right) }
      is PgCameraUpdateNewLatLngZoom -> listOf(update.zoom)
      is PgCameraUpdateScrollBy -> listOf(update.dx, update.dy)
      is PgCameraUpdateZoomBy -> listOfNotNull(update.amount, update.focus?.x, update.focus?.y)
      is PgCameraUpdateZoomTo -> listOf(update.zoom)
      is PgCameraUpdateBearingTo -> listOf(update.bearing)
      is PgCameraUpdateTiltTo -> listOf(update.tilt)
      is PgCameraUpdateNewLatLng, is PgCameraUpdateZoomIn, is PgCameraUpdateZoomOut -> emptyList()
    }
    // For NaN and for either infinity, abs(it) <= Double.MAX_VALUE is false, so this acts as a
    // finiteness test. For example, a zoom of NaN returns the message, while an empty list passes
    // and gives null.
    return if (numbers.all { abs(it) <= Double.MAX_VALUE }) {
      null
    } else {
      "Zoom, bearing, tilt, offsets and padding must be finite numbers."
    }
  }

  /** Parses [filter] as a single JSON value, failing if it is not valid JSON. */
  @JvmStatic
  fun parseFilterJson(filter: String): JsonElement = try {
    val reader = JsonReader(StringReader(filter))
    // After one value is read, the reader must be at END_DOCUMENT. With input such as "[1] [2]",
    // takeIf yields null and the error is raised.
    jsonElementAdapter.read(reader).takeIf { reader.peek() == JsonToken.END_DOCUMENT }
  } catch (e: IOException) {
    // Read and syntax failures become null, so the single elvis reports them all through error(),
    // which throws IllegalStateException with FILTER_NOT_JSON.
    null
  } catch (e: JsonParseException) {
    null
  } ?: error(FILTER_NOT_JSON)

  @JvmStatic
  fun toCameraPosition(position: PgCameraPosition): CameraPosition =
    CameraPosition.Builder()
      .bearing(position.bearing)
      .target(position.target.run(::toLatLng))
      .tilt(position.tilt)
      .zoom(position.zoom)
      .build()

  /**
   * Updates measured in screen units (bounds padding, scroll offsets, a zoom focus) go through
   * Convert with the map and density. The other cases map straight to CameraUpdateFactory.
   */
  @JvmStatic
  fun toCameraUpdate(
    update: PgCameraUpdate,
    map: MapLibreMap,
    density: Float,
  ): CameraUpdate = when (update) {
    is PgCameraUpdateNewCameraPosition ->
      CameraUpdateFactory.newCameraPosition(update.cameraPosition.run(::toCameraPosition))
    is PgCameraUpdateNewLatLng -> CameraUpdateFactory.newLatLng(update.latLng.run(::toLatLng))
    is PgCameraUpdateNewLatLngBounds ->
      update.padding.run {
        // The padding is stored as top, left, bottom, right, but is passed here in the order left,
        // top, right, bottom.
        Convert.toBoundsCameraUpdate(
          map,
          update.bounds.run(::toLatLngBounds),
          left,
          top,
          right,
          bottom,
          density,
        )
      }
    is PgCameraUpdateNewLatLngZoom ->
      CameraUpdateFactory.newLatLngZoom(update.latLng.run(::toLatLng), update.zoom)
    is PgCameraUpdateScrollBy -> Convert.scrollBy(map, update.dx, update.dy, density)
    is PgCameraUpdateZoomBy -> {
      val focus = update.focus
      // Without a focus, the zoom is built by CameraUpdateFactory with no screen point. With a
      // focus, Convert builds it from the map and density.
      if (focus == null) {
        CameraUpdateFactory.zoomBy(update.amount)
      } else {
        Convert.zoomBy(map, update.amount, focus.x, focus.y, density)
      }
    }
    is PgCameraUpdateZoomIn -> CameraUpdateFactory.zoomIn()
    is PgCameraUpdateZoomOut -> CameraUpdateFactory.zoomOut()
    is PgCameraUpdateZoomTo -> CameraUpdateFactory.zoomTo(update.zoom)
    is PgCameraUpdateBearingTo -> CameraUpdateFactory.bearingTo(update.bearing)
    is PgCameraUpdateTiltTo -> CameraUpdateFactory.tiltTo(update.tilt)
  }

  @JvmStatic
  fun toLatLng(latLng: PgLatLng): LatLng = LatLng(latLng.latitude, latLng.longitude)

  /**
   * The bounds are built from just the two corners of the message.
   */
  @JvmStatic
  fun toLatLngBounds(bounds: PgLatLngBounds): LatLngBounds =
    LatLngBounds.Builder()
      .include(bounds.southwest.run(::toLatLng))
      .include(bounds.northeast.run(::toLatLng))
      .build()

  /**
   * Corners are passed in the order topLeft, topRight, bottomRight, bottomLeft.
   */
  @JvmStatic
  fun toLatLngQuad(quad: PgLatLngQuad): LatLngQuad =
    LatLngQuad(
      quad.topLeft.run(::toLatLng),
      quad.topRight.run(::toLatLng),
      quad.bottomRight.run(::toLatLng),
      quad.bottomLeft.run(::toLatLng),
    )

  /**
   * Returns null when interval is absent. Priority and displacement are optional, and displacement
   * is narrowed to Float.
   */
  @JvmStatic
  fun toLocationEngineRequest(properties: PgLocationEngineProperties): LocationEngineRequest? =
    properties.interval?.let { interval ->
      LocationEngineRequest.Builder(interval).apply {
        properties.priority?.raw?.let { setPriority(it) }
        properties.displacement?.let { setDisplacement(it.toFloat()) }
      }.build()
    }

  /**
   * A null filter gives null, and so does valid JSON that is not an array: "{}" gives null, while
   * "[\"==\",\"a\",1]" reaches toFilterExpression. Invalid JSON instead throws from
   * parseFilterJson.
   */
  @JvmStatic
  fun toQueryFilter(filter: String?): Expression? =
    filter?.run(::parseFilterJson)?.takeIf { it.isJsonArray }?.run {
      MapLibreMapController.toFilterExpression(this)
    }
}
