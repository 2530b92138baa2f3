package org.maplibre.maplibregl

import android.graphics.Point
import android.graphics.PointF
import android.view.Gravity
import com.google.gson.Gson
import com.google.gson.JsonElement
import kotlin.math.roundToInt
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LayoutPropertyValue
import org.maplibre.android.style.layers.PaintPropertyValue
import org.maplibre.android.style.layers.PropertyValue

/** Conversions from the Dart side's logical pixels and untyped values to the SDK's. */
object Convert {
  private val gson = Gson()

  /** Layout (not paint) properties outside the icon-/text- families and the sort keys. */
  private val LAYOUT_PROPERTIES = setOf(
    "visibility", "line-cap", "line-join", "line-miter-limit", "line-round-limit",
  )

  /** Paint properties inside the icon-/text- families; the rest of those families is layout. */
  private val SYMBOL_PAINT_SUFFIXES = listOf("-opacity", "-color", "-halo-color", "-halo-width", "-halo-blur", "-translate", "-translate-anchor")

  /** [value] logical pixels in display pixels. */
  @JvmStatic
  fun toPixels(value: Double, density: Float): Int = (value * density).roundToInt()

  /** Fits [bounds] inside the padding (logical pixels), keeping the camera's bearing and tilt. */
  @JvmStatic
  fun toBoundsCameraUpdate(
    map: MapLibreMap, bounds: LatLngBounds,
    left: Double, top: Double, right: Double, bottom: Double, density: Float,
  ): CameraUpdate {
    val camera = map.cameraPosition
    return CameraUpdateFactory.newLatLngBounds(
      bounds, camera.bearing, camera.tilt,
      toPixels(left, density), toPixels(top, density), toPixels(right, density), toPixels(bottom, density),
    )
  }

  /** Moves the camera target by [dx], [dy] logical pixels on screen. */
  @JvmStatic
  fun scrollBy(map: MapLibreMap, dx: Double, dy: Double, density: Float): CameraUpdate {
    val projection = map.projection
    val center = projection.toScreenLocation(map.cameraPosition.target!!)
    val moved = PointF(center.x + (dx * density).toFloat(), center.y + (dy * density).toFloat())
    return CameraUpdateFactory.newLatLng(projection.fromScreenLocation(moved))
  }

  /** Zooms by [amount] around the screen point [x], [y] (logical pixels). */
  @JvmStatic
  fun zoomBy(map: MapLibreMap, amount: Double, x: Double, y: Double, density: Float): CameraUpdate =
    CameraUpdateFactory.zoomBy(amount, Point(toPixels(x, density), toPixels(y, density)))

  /** [PgOrnamentViewPosition.raw] as an android.view.Gravity. */
  @JvmStatic
  fun toGravity(position: Int): Int = when (PgOrnamentViewPosition.ofRaw(position)) {
    PgOrnamentViewPosition.TOP_LEFT -> Gravity.TOP or Gravity.START
    PgOrnamentViewPosition.TOP_RIGHT -> Gravity.TOP or Gravity.END
    PgOrnamentViewPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
    PgOrnamentViewPosition.BOTTOM_RIGHT, null -> Gravity.BOTTOM or Gravity.END
  }

  /** A JSON text or a decoded value as a Gson tree. */
  @JvmStatic
  fun toJson(value: Any?): JsonElement =
    if (value is String) PigeonConvert.parseFilterJson(value) else gson.toJsonTree(value)

  /**
   * Style properties as the SDK's layout or paint values: a list is an expression, a number a
   * float, anything else is passed as it is.
   */
  @JvmStatic
  fun toPropertyValues(properties: Map<String, Any?>): Array<PropertyValue<*>> =
    properties.map { (name, raw) ->
      val value: Any? = when (raw) {
        is List<*> -> Expression.Converter.convert(gson.toJsonTree(raw))
        is Number -> raw.toFloat()
        else -> raw
      }
      if (isLayout(name)) LayoutPropertyValue(name, value) else PaintPropertyValue(name, value)
    }.toTypedArray()

  private fun isLayout(name: String): Boolean =
    name in LAYOUT_PROPERTIES || name.endsWith("-sort-key") || name.startsWith("symbol-") ||
      ((name.startsWith("icon-") || name.startsWith("text-")) && SYMBOL_PAINT_SUFFIXES.none { name.endsWith(it) })
}
