/*
 * Forwards every pigeon map call to a MapCalls object and routes the answer back to the typed
 * callback. Most overrides build a PigeonMethodResult, sometimes with a convert lambda that casts
 * the raw value, and go through call or unit into withMap. withMap answers MAP_NOT_READY unless
 * map.isMapReady() holds, and otherwise runs the body inside answer, which turns a thrown
 * RuntimeException into an error on that same result. Layer and source additions first let
 * MapCalls reject a duplicate id. mapPause, mapResume and mapWaitForMap skip the ready check, and
 * mapWaitForMap lets queued callers share one native wait through mapWaiters.
 */
package org.maplibre.maplibregl

import android.util.Log

/** Implements the pigeon [MapLibreMapHostApi] on top of a [MapCalls]. */
class MapHostApi(private val map: MapCalls) : MapLibreMapHostApi {
  /**
   * Background layers have no sourceId but still go through addLayer, so they get the same ready
   * check and duplicate-id check as the other layer adds.
   */
  override fun backgroundLayerAdd(
    layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) { map.backgroundLayerAdd(layerId, belowLayerId, minzoom, maxzoom, properties, it) }

  /**
   * The convert lambda casts to a nullable Boolean, so a null raw value passes the cast here, as
   * it does for cameraMove.
   */
  override fun cameraAnimate(cameraUpdate: PgCameraUpdate, duration: Long?, callback: (Result<Boolean?>) -> Unit) =
    call(callback, { it as Boolean? }) { map.cameraAnimate(cameraUpdate, duration, it) }

  /**
   * Unlike cameraAnimate and cameraMove, the cast here is to non-null Boolean, and in Kotlin that
   * cast throws when the raw value is null.
   */
  override fun cameraEase(
    cameraUpdate: PgCameraUpdate, duration: Long?,
    interpolation: PgCameraAnimationInterpolation?, callback: (Result<Boolean>) -> Unit
  ) = call(callback, { it as Boolean }) { map.cameraEase(cameraUpdate, duration, interpolation, it) }

  override fun cameraMove(cameraUpdate: PgCameraUpdate, callback: (Result<Boolean?>) -> Unit) =
    call(callback, { it as Boolean? }) { map.cameraMove(cameraUpdate, it) }

  /**
   * Circle, fill, fill-extrusion, line and symbol adds share this parameter list. Heatmap lacks
   * enableInteraction, and colorRelief, hillshade and raster lack both sourceLayer and filter.
   */
  override fun circleLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?,
    minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) {
    // it is the MethodResult built by addLayer, so MapCalls answers through it. This body runs
    // only when the map is ready and rejectDuplicateLayerId returned false.
    map.circleLayerAdd(
      sourceId, layerId, belowLayerId, sourceLayer, minzoom, maxzoom, filter, enableInteraction, properties, it
    )
  }

  override fun colorReliefLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) { map.colorReliefLayerAdd(sourceId, layerId, belowLayerId, minzoom, maxzoom, properties, it) }

  override fun fillExtrusionLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?,
    minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) {
    map.fillExtrusionLayerAdd(
      sourceId, layerId, belowLayerId, sourceLayer, minzoom, maxzoom, filter, enableInteraction, properties, it
    )
  }

  override fun fillLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?,
    minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) {
    map.fillLayerAdd(
      sourceId, layerId, belowLayerId, sourceLayer, minzoom, maxzoom, filter, enableInteraction, properties, it
    )
  }

  override fun heatmapLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?,
    minzoom: Double?, maxzoom: Double?, filter: String?, properties: Map<String, Any?>,
    callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) { map.heatmapLayerAdd(sourceId, layerId, belowLayerId, sourceLayer, minzoom, maxzoom, filter, properties, it) }

  override fun hillshadeLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) { map.hillshadeLayerAdd(sourceId, layerId, belowLayerId, minzoom, maxzoom, properties, it) }

  override fun layerGetVisibility(layerId: String, callback: (Result<Boolean?>) -> Unit) =
    call(callback, { it as Boolean? }) { map.layerGetVisibility(layerId, it) }

  override fun layerSetProperties(layerId: String, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.layerSetProperties(layerId, properties, it) }

  override fun layerSetVisibility(layerId: String, visible: Boolean, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.layerSetVisibility(layerId, visible, it) }

  /**
   * The lambda keeps a null value as null without calling strings, while the query and source
   * calls below pass ::strings directly and so hand it null as well.
   */
  override fun layerSetVisibilityBatch(layerIds: List<String>, visible: Boolean, callback: (Result<List<String>?>) -> Unit) =
    call(callback, { value -> value?.let { strings(it) } }) { map.layerSetVisibilityBatch(layerIds, visible, it) }

  override fun layerSetZoomRange(layerId: String, minzoom: Double, maxzoom: Double, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.layerSetZoomRange(layerId, minzoom, maxzoom, it) }

  override fun lineLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?,
    minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) {
    map.lineLayerAdd(
      sourceId, layerId, belowLayerId, sourceLayer, minzoom, maxzoom, filter, enableInteraction, properties, it
    )
  }

  /**
   * The nullable cast lets a missing last location come through as null rather than failing the
   * cast.
   */
  override fun locationComponentGetLastLocation(callback: (Result<PgLatLng?>) -> Unit) =
    call(callback, { it as PgLatLng? }) { map.locationComponentGetLastLocation(it) }

  override fun locationComponentSetManualLocation(update: PgManualLocationUpdate, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.locationComponentSetManualLocation(update, it) }

  override fun locationComponentSetTrackingCameraOptions(tilt: Double, duration: Long?, callback: (Result<Boolean?>) -> Unit) =
    call(callback, { it as Boolean? }) { map.locationComponentSetTrackingCameraOptions(tilt, duration, it) }

  override fun mapClearAmbientCache(callback: (Result<Unit>) -> Unit) = unit(callback) { map.mapClearAmbientCache(it) }

  /**
   * Both GeoJSON edit calls cast to non-null Boolean, so their MapCalls answers must carry a
   * Boolean.
   */
  override fun mapEditGeoJsonSource(id: String, data: String, callback: (Result<Boolean>) -> Unit) =
    call(callback, { it as Boolean }) { map.mapEditGeoJsonSource(id, data, it) }

  override fun mapEditGeoJsonUrl(id: String, url: String, callback: (Result<Boolean>) -> Unit) =
    call(callback, { it as Boolean }) { map.mapEditGeoJsonUrl(id, url, it) }

  override fun mapForceOnlineMode(callback: (Result<Unit>) -> Unit) = unit(callback) { map.mapForceOnlineMode(it) }

  override fun mapGetCustomHeaders(callback: (Result<Map<String, String>>) -> Unit) =
    call(callback, ::stringMap) { map.mapGetCustomHeaders(it) }

  override fun mapGetMetersPerPixelAtLatitude(latitude: Double, callback: (Result<Double>) -> Unit) =
    call(callback, { it as Double }) { map.mapGetMetersPerPixelAtLatitude(latitude, it) }

  override fun mapGetStyle(callback: (Result<String?>) -> Unit) =
    call(callback, { it as String? }) { map.mapGetStyle(it) }

  override fun mapGetTelemetryEnabled(callback: (Result<Boolean>) -> Unit) =
    call(callback, { it as Boolean }) { map.mapGetTelemetryEnabled(it) }

  override fun mapGetVisibleRegion(callback: (Result<PgLatLngBounds>) -> Unit) =
    call(callback, { it as PgLatLngBounds }) { map.mapGetVisibleRegion(it) }

  override fun mapInvalidateAmbientCache(callback: (Result<Unit>) -> Unit) = unit(callback) { map.mapInvalidateAmbientCache(it) }

  override fun mapMatchMapLanguageWithDeviceDefault(callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.mapMatchMapLanguageWithDeviceDefault(it) }

  override fun mapPause(callback: (Result<Unit>) -> Unit) =
    // Runs without the map-ready check.
    answer(PigeonMethodResult.unit(callback)) { map.mapPause(it) }

  override fun mapQueryCameraPosition(callback: (Result<PgCameraPosition>) -> Unit) =
    call(callback, { it as PgCameraPosition }) { map.mapQueryCameraPosition(it) }

  /**
   * The layerIds list and filter string are passed unchanged. Any conversion of the answer is left
   * to strings.
   */
  override fun mapQueryRenderedFeaturesAtPoint(
    x: Double, y: Double, layerIds: List<String>, filter: String?, callback: (Result<List<String>?>) -> Unit
  ) = call(callback, ::strings) { map.mapQueryRenderedFeaturesAtPoint(x, y, layerIds, filter, it) }

  override fun mapQueryRenderedFeaturesInRect(
    left: Double, top: Double, right: Double, bottom: Double,
    layerIds: List<String>, filter: String?, callback: (Result<List<String>?>) -> Unit
  ) = call(callback, ::strings) { map.mapQueryRenderedFeaturesInRect(left, top, right, bottom, layerIds, filter, it) }

  override fun mapQuerySourceFeatures(
    sourceId: String, sourceLayerId: String?, filter: String?, callback: (Result<List<String>?>) -> Unit
  ) = call(callback, ::strings) { map.mapQuerySourceFeatures(sourceId, sourceLayerId, filter, it) }

  /**
   * Like mapPause, this skips withMap, so it never answers MAP_NOT_READY. It still gets the
   * exception handling of answer.
   */
  override fun mapResume(callback: (Result<Unit>) -> Unit) =
    answer(PigeonMethodResult.unit(callback)) { map.mapResume(it) }

  override fun mapSetCameraBounds(
    west: Double, north: Double, south: Double, east: Double,
    padding: Long, callback: (Result<Unit>) -> Unit
  ) = unit(callback) { map.mapSetCameraBounds(west, north, south, east, padding, it) }

  override fun mapSetCustomHeaders(headers: Map<String, String>, filter: List<String>, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.mapSetCustomHeaders(headers, filter, it) }

  override fun mapSetLayerFilter(id: String, filter: String, callback: (Result<Boolean>) -> Unit) =
    call(callback, { it as Boolean }) { map.mapSetLayerFilter(id, filter, it) }

  override fun mapSetMapLanguage(language: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.mapSetMapLanguage(language, it) }

  override fun mapSetMaximumFps(fps: Long, callback: (Result<Unit>) -> Unit) = unit(callback) {
    // Reject an fps that does not fit in a 32-bit int.
    if (fps.toInt().toLong() == fps) {
      map.mapSetMaximumFps(fps, it)
    } else {
      // The error goes straight onto it, so MapCalls is not called. Its code is INVALID_ARGUMENT,
      // not MAP_NOT_READY, because the ready check in withMap has already passed by now.
      it.error("INVALID_ARGUMENT", "fps does not fit in a 32-bit int (got $fps)", null)
    }
  }

  override fun mapSetTelemetryEnabled(enabled: Boolean, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.mapSetTelemetryEnabled(enabled, it) }

  override fun mapTakeSnapshot(width: Long?, height: Long?, callback: (Result<ByteArray?>) -> Unit) =
    call(callback, { it as ByteArray? }) { map.mapTakeSnapshot(width, height, it) }

  override fun mapToLatLng(x: Double, y: Double, callback: (Result<PgLatLng>) -> Unit) =
    call(callback, { it as PgLatLng }) { map.mapToLatLng(x, y, it) }

  override fun mapToScreenLocation(latitude: Double, longitude: Double, callback: (Result<PgScreenPoint>) -> Unit) =
    call(callback, { it as PgScreenPoint }) { map.mapToScreenLocation(latitude, longitude, it) }

  override fun mapToScreenLocationBatch(coordinates: DoubleArray, callback: (Result<DoubleArray?>) -> Unit) =
    call(callback, { it as DoubleArray? }) { map.mapToScreenLocationBatch(coordinates, it) }

  override fun mapUpdate(options: PgMapOptions, callback: (Result<PgCameraPosition?>) -> Unit) =
    call(callback, { it as PgCameraPosition? }) { map.mapUpdate(options, it) }

  override fun mapUpdateContentInsets(insets: PgEdgeInsets, animated: Boolean, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.mapUpdateContentInsets(insets, animated, it) }

  override fun mapUpdateMyLocationTrackingMode(mode: PgMyLocationTrackingMode, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.mapUpdateMyLocationTrackingMode(mode, it) }

  // Several callers can wait at once. Only one native wait runs, and its result is
  // fanned out to every saved callback.
  private val mapWaiters = ArrayList<MethodResult>()

  /**
   * Acts as the single MethodResult given to the native wait. Whatever it receives, whether
   * success, error or notImplemented, is repeated to every waiter queued at that moment.
   */
  private val allMapWaiters = object : MethodResult {
    // The list is copied and cleared before any callback runs. If a callback calls mapWaitForMap
    // again during the fan-out, it lands in the empty list, sees size 1, and starts a new native
    // wait instead of being dropped or answered by the old one.
    private fun takeAll(): List<MethodResult> = mapWaiters.toList().also { mapWaiters.clear() }
    // Each waiter gets the same result object, with no per-waiter conversion beyond what its own
    // PigeonMethodResult applies.
    override fun success(result: Any?) = takeAll().forEach { it.success(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
      takeAll().forEach { it.error(errorCode, errorMessage, errorDetails) }
    override fun notImplemented() = takeAll().forEach { it.notImplemented() }
  }

  /**
   * No ready check runs here, because waiting for the map is meant to work before it is ready. For
   * example, three calls before the map answers queue three results, and one mapWaitForMap call on
   * MapCalls answers all three.
   */
  override fun mapWaitForMap(callback: (Result<Unit>) -> Unit) {
    // The waiter is queued before the size test, so the first caller sees size 1 and starts the
    // wait. If map.mapWaitForMap throws, answer reports the error to allMapWaiters, which clears
    // the queue so the next caller can start again.
    mapWaiters.add(PigeonMethodResult.unit(callback))
    // Only the first waiter starts the native wait; later ones are answered along with it.
    if (mapWaiters.size == 1) answer(allMapWaiters) { map.mapWaitForMap(it) }
  }

  override fun rasterLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) { map.rasterLayerAdd(sourceId, layerId, belowLayerId, minzoom, maxzoom, properties, it) }

  /**
   * Source additions go through addSource, so an id that rejectDuplicateSourceId rejects never
   * reaches sourceAddGeoJson.
   */
  override fun sourceAddGeoJson(sourceId: String, geojson: String, callback: (Result<Unit>) -> Unit) =
    addSource(sourceId, callback) { map.sourceAddGeoJson(sourceId, geojson, it) }

  override fun sourceGetClusterChildren(sourceId: String, clusterId: Long, callback: (Result<List<String>?>) -> Unit) =
    call(callback, ::strings) { map.sourceGetClusterChildren(sourceId, clusterId, it) }

  /**
   * Casting to Number accepts any numeric type and then converts it. For example, 14.0 becomes 14,
   * and 3.7 becomes 3 because toLong truncates toward zero. A null stays null.
   */
  override fun sourceGetClusterExpansionZoom(sourceId: String, clusterId: Long, callback: (Result<Long?>) -> Unit) =
    call(callback, { (it as Number?)?.toLong() }) { map.sourceGetClusterExpansionZoom(sourceId, clusterId, it) }

  override fun sourceGetClusterLeaves(
    sourceId: String, clusterId: Long, limit: Long, offset: Long, callback: (Result<List<String>?>) -> Unit
  ) = call(callback, ::strings) { map.sourceGetClusterLeaves(sourceId, clusterId, limit, offset, it) }

  override fun sourceGetFeatureState(
    sourceId: String, featureId: String, sourceLayer: String?, callback: (Result<String?>) -> Unit
  ) = call(callback, { it as String? }) { map.sourceGetFeatureState(sourceId, featureId, sourceLayer, it) }

  override fun sourceRemoveFeatureState(
    sourceId: String, featureId: String?, stateKey: String?, sourceLayer: String?, callback: (Result<Unit>) -> Unit
  ) = unit(callback) { map.sourceRemoveFeatureState(sourceId, featureId, stateKey, sourceLayer, it) }

  /**
   * Setting a feature or the GeoJSON of a source uses plain unit, with no duplicate check, since
   * the source is expected to exist already.
   */
  override fun sourceSetFeature(sourceId: String, geojsonFeature: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.sourceSetFeature(sourceId, geojsonFeature, it) }

  override fun sourceSetFeatureState(
    sourceId: String, featureId: String, state: Map<String, Any?>, sourceLayer: String?,
    callback: (Result<Unit>) -> Unit
  ) = unit(callback) { map.sourceSetFeatureState(sourceId, featureId, state, sourceLayer, it) }

  override fun sourceSetGeoJson(sourceId: String, geojson: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.sourceSetGeoJson(sourceId, geojson, it) }

  override fun styleAddImage(
    name: String, bytes: ByteArray, length: Long, sdf: Boolean, pixelRatio: Double?,
    callback: (Result<Unit>) -> Unit
  ) = unit(callback) { map.styleAddImage(name, bytes, length, sdf, pixelRatio, it) }

  /**
   * Adding an image source runs the same duplicate-source check as styleAddSource, keyed by
   * imageSourceId.
   */
  override fun styleAddImageSource(
    imageSourceId: String, bytes: ByteArray, length: Long, coordinates: PgLatLngQuad,
    callback: (Result<Unit>) -> Unit
  ) = addSource(imageSourceId, callback) { map.styleAddImageSource(imageSourceId, bytes, length, coordinates, it) }

  /**
   * The image layer is checked for a duplicate under imageLayerId. imageSourceId is only
   * forwarded.
   */
  override fun styleAddLayer(
    imageLayerId: String, imageSourceId: String, minzoom: Double?, maxzoom: Double?,
    callback: (Result<Unit>) -> Unit
  ) = addLayer(imageLayerId, callback) { map.styleAddLayer(imageLayerId, imageSourceId, minzoom, maxzoom, it) }

  override fun styleAddLayerBelow(
    imageLayerId: String, imageSourceId: String, belowLayerId: String, minzoom: Double?,
    maxzoom: Double?, callback: (Result<Unit>) -> Unit
  ) = addLayer(imageLayerId, callback) { map.styleAddLayerBelow(imageLayerId, imageSourceId, belowLayerId, minzoom, maxzoom, it) }

  override fun styleAddSource(sourceId: String, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit) =
    addSource(sourceId, callback) { map.styleAddSource(sourceId, properties, it) }

  override fun styleGetFilter(layerId: String, callback: (Result<String?>) -> Unit) =
    call(callback, { it as String? }) { map.styleGetFilter(layerId, it) }

  override fun styleGetGlobalState(callback: (Result<String?>) -> Unit) =
    call(callback, { it as String? }) { map.styleGetGlobalState(it) }

  override fun styleGetLayerIds(callback: (Result<List<String>?>) -> Unit) =
    call(callback, ::strings) { map.styleGetLayerIds(it) }

  override fun styleGetLayerProperties(layerId: String, callback: (Result<String?>) -> Unit) =
    call(callback, { it as String? }) { map.styleGetLayerProperties(layerId, it) }

  override fun styleGetSourceIds(callback: (Result<List<String>?>) -> Unit) =
    call(callback, ::strings) { map.styleGetSourceIds(it) }

  override fun styleGetSourceProperties(sourceId: String, callback: (Result<String?>) -> Unit) =
    call(callback, { it as String? }) { map.styleGetSourceProperties(sourceId, it) }

  override fun styleMoveLayer(layerId: String, belowLayerId: String?, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleMoveLayer(layerId, belowLayerId, it) }

  override fun styleRemoveLayer(layerId: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleRemoveLayer(layerId, it) }

  override fun styleRemoveSource(sourceId: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleRemoveSource(sourceId, it) }

  override fun styleSetFilter(layerId: String, filter: String?, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleSetFilter(layerId, filter, it) }

  override fun styleSetGlobalStateProperty(name: String, value: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleSetGlobalStateProperty(name, value, it) }

  override fun styleSetLight(light: Map<String, Any?>, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleSetLight(light, it) }

  override fun styleSetStyle(style: String, callback: (Result<Unit>) -> Unit) =
    unit(callback) { map.styleSetStyle(style, it) }

  /**
   * Updating an image source uses plain unit, so no duplicate check runs, and the nullable bytes,
   * length and coordinates are passed on as they are.
   */
  override fun styleUpdateImageSource(
    imageSourceId: String, bytes: ByteArray?, length: Long?, coordinates: PgLatLngQuad?,
    callback: (Result<Unit>) -> Unit
  ) = unit(callback) { map.styleUpdateImageSource(imageSourceId, bytes, length, coordinates, it) }

  override fun symbolLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?,
    minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean,
    properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit
  ) = addLayer(layerId, callback) {
    map.symbolLayerAdd(
      sourceId, layerId, belowLayerId, sourceLayer, minzoom, maxzoom, filter, enableInteraction, properties, it
    )
  }

  /**
   * Shared path for calls that return a value. convert is handed to PigeonMethodResult together
   * with the callback, and the result is then routed through withMap.
   */
  private fun <T> call(
    callback: (Result<T>) -> Unit,
    convert: (Any?) -> T,
    body: (MethodResult) -> Unit
  ) = withMap(PigeonMethodResult(callback, convert), body)

  /**
   * Same as call, but for calls whose callback takes Unit. The result comes from
   * PigeonMethodResult.unit, so no convert lambda is needed.
   */
  private fun unit(callback: (Result<Unit>) -> Unit, body: (MethodResult) -> Unit) =
    withMap(PigeonMethodResult.unit(callback), body)

  /**
   * The checks run in a fixed order: ready check first, then the duplicate check, then the add.
   * rejectDuplicateLayerId gets the same result object, and the add body runs only when it returns
   * false.
   */
  private fun addLayer(layerId: String, callback: (Result<Unit>) -> Unit, body: (MethodResult) -> Unit) =
    unit(callback) { if (!map.rejectDuplicateLayerId(layerId, it)) body(it) }

  /**
   * Mirrors addLayer for sources. When rejectDuplicateSourceId returns true, body is skipped
   * entirely.
   */
  private fun addSource(sourceId: String, callback: (Result<Unit>) -> Unit, body: (MethodResult) -> Unit) =
    unit(callback) { if (!map.rejectDuplicateSourceId(sourceId, it)) body(it) }

  /**
   * The ready check runs inside answer, so an exception thrown by isMapReady itself is also logged
   * and sent back as an error instead of escaping.
   */
  private fun withMap(result: MethodResult, body: (MethodResult) -> Unit) = answer(result) {
    // A map that is not ready gets MAP_NOT_READY with null details, and the MapCalls method is
    // never called.
    if (map.isMapReady()) body(it) else it.error(MAP_NOT_READY, MAP_NOT_READY_MESSAGE, null)
  }

  // Runs [body] and reports any RuntimeException it throws as an error on [result] instead of
  // letting it propagate. The failed call's name is logged so the failure is easy to attribute.
  private fun answer(result: MethodResult, body: (MethodResult) -> Unit) {
    try {
      // Only a synchronous throw is caught here. An error that MapCalls reports later through
      // result bypasses this block.
      body(result)
    } catch (e: RuntimeException) {
      // callName searches the captured stack trace from the innermost frame outward. It takes the
      // first frame whose class is exactly MapHostApi and whose method name is a
      // MapLibreMapHostApi call. For example, a throw inside map.cameraMove passes through answer,
      // withMap and call, and is tagged cameraMove because helper names like call are not in
      // callNames. If no frame matches, it returns "unknown".
      Log.e(TAG, "The map call ${callName(e)} failed", e)
      // The error code is the fixed string "error", the message is e.message and may be null, and
      // the details carry the full stack trace as text. A Throwable that is not a
      // RuntimeException, such as an Error, is not caught and propagates.
      result.error("error", e.message, Log.getStackTraceString(e))
    }
  }

  /**
   * callNames is built once by reflection over the methods of the MapLibreMapHostApi interface.
   * Because it is a Set, an overloaded name appears only once.
   */
  companion object {
    /**
     * Log tag used only by answer when it reports a caught exception.
     */
    private const val TAG = "MapHostApi"

    /** Error code every call uses when the map is not ready. */
    private const val MAP_NOT_READY = "MAP_NOT_READY"

    /** Error message every call uses when the map is not ready. */
    private const val MAP_NOT_READY_MESSAGE = "Map is not ready (activity may have been recreated)"

    /** The names of the [MapLibreMapHostApi] calls, used to tag an unexpected exception. */
    private val callNames: Set<String> =
      MapLibreMapHostApi::class.java.methods.map { it.name }.toSet()

    /**
     * The pigeon call being handled when [e] was thrown, taken from the innermost [MapHostApi]
     * frame that names one of [callNames].
     */
    internal fun callName(e: Throwable): String =
      e.stackTrace
        .firstOrNull { it.className == MapHostApi::class.java.name && it.methodName in callNames }
        ?.methodName
        ?: "unknown"
  }
}
