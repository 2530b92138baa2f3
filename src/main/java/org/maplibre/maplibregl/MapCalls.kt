/*
 * Declares every call that one map view answers, one method for each call from the Dart side. Each
 * method takes the call's arguments plus a MethodResult and answers through it rather than by
 * returning a value. This lets an implementation answer later, after a camera move, snapshot or
 * cache operation ends, or answer with an error. Only the readiness check and the two duplicate-id
 * checks return a Boolean. For the duplicate checks, true means the result has already been
 * answered with an error, so the dispatcher must not run the add.
 */
package org.maplibre.maplibregl

/**
 * The calls of one map view, each answering through its [MethodResult]; [MapHostApi] hands
 * them the Dart side's calls after the readiness check.
 */
interface MapCalls {
  /** True once the map and its style can take calls. */
  fun isMapReady(): Boolean

  /** Answers [result] with an error and returns true when a layer named [layerId] exists. */
  fun rejectDuplicateLayerId(layerId: String, result: MethodResult): Boolean

  /** Answers [result] with an error and returns true when a source named [sourceId] exists. */
  fun rejectDuplicateSourceId(sourceId: String, result: MethodResult): Boolean

  /**
   * Layer adds take nullable zoom bounds and belowLayerId, each left unset when null; properties
   * are style-spec names with raw values, split into layout and paint by Convert.toPropertyValues.
   */
  fun backgroundLayerAdd(layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, result: MethodResult)

  /**
   * A null duration leaves the length to the SDK; the result gets true when the move finishes and
   * false when it is cancelled.
   */
  fun cameraAnimate(cameraUpdate: PgCameraUpdate, duration: Long?, result: MethodResult)

  /**
   * The controller uses 300 ms for a null duration; LINEAR turns easing off, and any other
   * interpolation, null included, eases.
   */
  fun cameraEase(cameraUpdate: PgCameraUpdate, duration: Long?, interpolation: PgCameraAnimationInterpolation?, result: MethodResult)

  fun cameraMove(cameraUpdate: PgCameraUpdate, result: MethodResult)

  /**
   * filter is JSON expression text, or null for none; enableInteraction makes the layer's features
   * report taps and, if enabled, drags.
   */
  fun circleLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult)

  fun colorReliefLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, result: MethodResult)

  fun fillExtrusionLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult)

  fun fillLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult)

  /**
   * Unlike the other filtered kinds, a heatmap takes no enableInteraction flag, so its features
   * never report taps.
   */
  fun heatmapLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, properties: Map<String, Any?>, result: MethodResult)

  fun hillshadeLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, result: MethodResult)

  /**
   * Answers true unless the layer's visibility is none.
   */
  fun layerGetVisibility(layerId: String, result: MethodResult)

  fun layerSetProperties(layerId: String, properties: Map<String, Any?>, result: MethodResult)

  fun layerSetVisibility(layerId: String, visible: Boolean, result: MethodResult)

  /**
   * Answers the ids that matched no layer instead of failing on them.
   */
  fun layerSetVisibilityBatch(layerIds: List<String>, visible: Boolean, result: MethodResult)

  fun layerSetZoomRange(layerId: String, minzoom: Double, maxzoom: Double, result: MethodResult)

  fun lineLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult)

  fun locationComponentGetLastLocation(result: MethodResult)

  fun locationComponentSetManualLocation(update: PgManualLocationUpdate, result: MethodResult)

  fun locationComponentSetTrackingCameraOptions(tilt: Double, duration: Long?, result: MethodResult)

  fun mapClearAmbientCache(result: MethodResult)

  /**
   * Answers false rather than failing when the id names no GeoJSON source.
   */
  fun mapEditGeoJsonSource(id: String, data: String, result: MethodResult)

  fun mapEditGeoJsonUrl(id: String, url: String, result: MethodResult)

  fun mapForceOnlineMode(result: MethodResult)

  fun mapGetCustomHeaders(result: MethodResult)

  fun mapGetMetersPerPixelAtLatitude(latitude: Double, result: MethodResult)

  fun mapGetStyle(result: MethodResult)

  fun mapGetTelemetryEnabled(result: MethodResult)

  fun mapGetVisibleRegion(result: MethodResult)

  fun mapInvalidateAmbientCache(result: MethodResult)

  fun mapMatchMapLanguageWithDeviceDefault(result: MethodResult)

  fun mapPause(result: MethodResult)

  fun mapQueryCameraPosition(result: MethodResult)

  /**
   * x and y are logical pixels, scaled by display density before the query; filter is JSON text or
   * null.
   */
  fun mapQueryRenderedFeaturesAtPoint(x: Double, y: Double, layerIds: List<String>, filter: String?, result: MethodResult)

  fun mapQueryRenderedFeaturesInRect(left: Double, top: Double, right: Double, bottom: Double, layerIds: List<String>, filter: String?, result: MethodResult)

  fun mapQuerySourceFeatures(sourceId: String, sourceLayerId: String?, filter: String?, result: MethodResult)

  fun mapResume(result: MethodResult)

  /**
   * padding is in logical pixels and applies equally to all four sides.
   */
  fun mapSetCameraBounds(west: Double, north: Double, south: Double, east: Double, padding: Long, result: MethodResult)

  fun mapSetCustomHeaders(headers: Map<String, String>, filter: List<String>, result: MethodResult)

  fun mapSetLayerFilter(id: String, filter: String, result: MethodResult)

  fun mapSetMapLanguage(language: String, result: MethodResult)

  fun mapSetMaximumFps(fps: Long, result: MethodResult)

  fun mapSetTelemetryEnabled(enabled: Boolean, result: MethodResult)

  /**
   * A null width or height falls back to the view's size in logical pixels; the answer is PNG
   * bytes.
   */
  fun mapTakeSnapshot(width: Long?, height: Long?, result: MethodResult)

  fun mapToLatLng(x: Double, y: Double, result: MethodResult)

  fun mapToScreenLocation(latitude: Double, longitude: Double, result: MethodResult)

  /**
   * The input is a flat array of latitude, longitude pairs; the answer is a flat array of x, y
   * pairs of the same length.
   */
  fun mapToScreenLocationBatch(coordinates: DoubleArray, result: MethodResult)

  fun mapUpdate(options: PgMapOptions, result: MethodResult)

  fun mapUpdateContentInsets(insets: PgEdgeInsets, animated: Boolean, result: MethodResult)

  fun mapUpdateMyLocationTrackingMode(mode: PgMyLocationTrackingMode, result: MethodResult)

  fun mapWaitForMap(result: MethodResult)

  fun rasterLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, result: MethodResult)

  fun sourceAddGeoJson(sourceId: String, geojson: String, result: MethodResult)

  /**
   * clusterId is the cluster_id property of a cluster feature in a clustered GeoJSON source.
   */
  fun sourceGetClusterChildren(sourceId: String, clusterId: Long, result: MethodResult)

  fun sourceGetClusterExpansionZoom(sourceId: String, clusterId: Long, result: MethodResult)

  fun sourceGetClusterLeaves(sourceId: String, clusterId: Long, limit: Long, offset: Long, result: MethodResult)

  fun sourceGetFeatureState(sourceId: String, featureId: String, sourceLayer: String?, result: MethodResult)

  /**
   * A null featureId resets all feature states; a null stateKey removes every key of that one
   * feature.
   */
  fun sourceRemoveFeatureState(sourceId: String, featureId: String?, stateKey: String?, sourceLayer: String?, result: MethodResult)

  fun sourceSetFeature(sourceId: String, geojsonFeature: String, result: MethodResult)

  fun sourceSetFeatureState(sourceId: String, featureId: String, state: Map<String, Any?>, sourceLayer: String?, result: MethodResult)

  fun sourceSetGeoJson(sourceId: String, geojson: String, result: MethodResult)

  /**
   * length is how many bytes from the start are decoded; pixelRatio, when given, sets the bitmap's
   * density.
   */
  fun styleAddImage(name: String, bytes: ByteArray, length: Long, sdf: Boolean, pixelRatio: Double?, result: MethodResult)

  fun styleAddImageSource(imageSourceId: String, bytes: ByteArray, length: Long, coordinates: PgLatLngQuad, result: MethodResult)

  /**
   * Adds a raster layer over an existing image source with no properties, on top of the style.
   */
  fun styleAddLayer(imageLayerId: String, imageSourceId: String, minzoom: Double?, maxzoom: Double?, result: MethodResult)

  fun styleAddLayerBelow(imageLayerId: String, imageSourceId: String, belowLayerId: String, minzoom: Double?, maxzoom: Double?, result: MethodResult)

  fun styleAddSource(sourceId: String, properties: Map<String, Any?>, result: MethodResult)

  fun styleGetFilter(layerId: String, result: MethodResult)

  fun styleGetGlobalState(result: MethodResult)

  fun styleGetLayerIds(result: MethodResult)

  fun styleGetLayerProperties(layerId: String, result: MethodResult)

  fun styleGetSourceIds(result: MethodResult)

  fun styleGetSourceProperties(sourceId: String, result: MethodResult)

  fun styleMoveLayer(layerId: String, belowLayerId: String?, result: MethodResult)

  fun styleRemoveLayer(layerId: String, result: MethodResult)

  fun styleRemoveSource(sourceId: String, result: MethodResult)

  fun styleSetFilter(layerId: String, filter: String?, result: MethodResult)

  fun styleSetGlobalStateProperty(name: String, value: String, result: MethodResult)

  fun styleSetLight(light: Map<String, Any?>, result: MethodResult)

  fun styleSetStyle(style: String, result: MethodResult)

  /**
   * Each null argument leaves that part of the image source unchanged.
   */
  fun styleUpdateImageSource(imageSourceId: String, bytes: ByteArray?, length: Long?, coordinates: PgLatLngQuad?, result: MethodResult)

  fun symbolLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult)
}
