/*
 * Lets one piece of option-reading code drive two different targets through plain setter calls, so
 * that code never needs to know whether a map exists yet. Nothing here fixes an order among the
 * setters, so an implementer should not rely on one setter having run before another. Several enum
 * options travel as Int raw values rather than as enum types, so each implementer maps those
 * numbers itself.
 */
package org.maplibre.maplibregl

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.engine.LocationEngineRequest

/**
 * Receives the map options that [PigeonConvert.applyMapOptions] finds set: the builder at creation,
 * the controller live. Enum values come as their Pigeon raw values.
 */
interface MapLibreMapOptionsSink {
  fun setLocationEngineProperties(request: LocationEngineRequest)
  /** "platform" or "manual". */
  fun setLocationSource(source: String)
  fun setCameraTargetBounds(bounds: LatLngBounds?)
  fun setCompassEnabled(compassEnabled: Boolean)
  fun setStyleString(styleString: String)
  /**
   * Each limit is nullable on its own, and nothing here checks that min is at most max.
   */
  fun setMinMaxZoomPreference(min: Float?, max: Float?)
  fun setRotateGesturesEnabled(rotateGesturesEnabled: Boolean)
  fun setScrollGesturesEnabled(scrollGesturesEnabled: Boolean)
  fun setTiltGesturesEnabled(tiltGesturesEnabled: Boolean)
  fun setZoomGesturesEnabled(zoomGesturesEnabled: Boolean)
  /** [PgPanInertia.raw]. */
  fun setPanInertia(panInertia: Int)
  fun setTrackCameraPosition(trackCameraPosition: Boolean)
  fun setDoubleClickZoomEnabled(doubleClickZoomEnabled: Boolean)
  fun setMyLocationEnabled(myLocationEnabled: Boolean)
  /** [PgMyLocationTrackingMode.raw]. */
  fun setMyLocationTrackingMode(myLocationTrackingMode: Int)
  /** [PgMyLocationRenderMode.raw]. */
  fun setMyLocationRenderMode(myLocationRenderMode: Int)
  fun setMyLocationStyle(style: LocationPuckStyle)
  fun setLogoEnabled(logoEnabled: Boolean)
  /** [PgOrnamentViewPosition.raw]. */
  fun setLogoViewGravity(gravity: Int)
  fun setLogoViewMargins(x: Int, y: Int)
  /** [PgOrnamentViewPosition.raw]. */
  fun setCompassGravity(gravity: Int)
  fun setCompassViewMargins(x: Int, y: Int)
  fun setAttributionEnabled(attributionEnabled: Boolean)
  /** [PgOrnamentViewPosition.raw]. */
  fun setAttributionButtonGravity(gravity: Int)
  fun setAttributionButtonMargins(x: Int, y: Int)
  fun setAttributionButtonColor(color: Int)
  fun setForegroundLoadColor(color: Int)
  fun setTranslucentTextureSurface(translucentTextureSurface: Boolean)
  fun setFeatureTapsTriggersMapClick(featureTapsTriggersMapClick: Boolean)
  fun setSymbolPlacementTransitionsEnabled(enabled: Boolean)
}
