/*
 * Hosts one map inside a Flutter platform view. The constructor applies the creation options,
 * builds the MapView and asks for the map asynchronously. onMapReady then replays queued UI
 * settings, wires the map's listeners to MapLibreMapFlutterApi events and loads the style, and
 * onStyleLoaded releases callers waiting in mapWaitForMap. Option setters keep their values in
 * fields, so the values outlast both the time before the map exists and each style reload.
 * Coordinates are scaled from logical to display pixels on the way in and back on the way out.
 * Inline GeoJSON is also kept as text in geoJsonTexts, so one feature can be swapped later.
 */
package org.maplibre.maplibregl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.location.Location
import android.view.MotionEvent
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import java.util.Locale
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.OnCameraTrackingChangedListener
import org.maplibre.android.location.engine.LocationEngine
import org.maplibre.android.location.engine.LocationEngineCallback
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.location.engine.LocationEngineResult
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.OnMapReadyCallback
import org.maplibre.android.maps.Style
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.ColorReliefLayer
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.HeatmapLayer
import org.maplibre.android.style.layers.HillshadeLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.light.Position
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.ImageSource
import org.maplibre.android.style.sources.RasterDemSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.Source
import org.maplibre.android.style.sources.TileSet
import org.maplibre.android.style.sources.VectorSource
import org.maplibre.geojson.Feature

/**
 * One map view: the platform view that owns the SDK's [MapView], carries out the Dart side's
 * [MapCalls] on it and sends its events back through [MapLibreMapFlutterApi]. As the
 * [MapLibreMapOptionsSink] it takes the options at creation and on each mapUpdate.
 */
@SuppressLint("MissingPermission")
class MapLibreMapController(
  viewId: Int,
  private val context: Context,
  messenger: BinaryMessenger,
  params: PgCreationParams,
  /** The asset path of a Flutter asset name, for style files among the app's assets. */
  private val assetPath: (String) -> String,
) : PlatformView, MapCalls, MapLibreMapOptionsSink, OnMapReadyCallback {
  /**
   * Display pixels per logical pixel; every screen value crossing to or from Dart is multiplied or
   * divided by it, e.g. x 100 at density 2.75 becomes 275 px.
   */
  private val density = context.resources.displayMetrics.density
  /**
   * The view id is the channel suffix, so each map's events stay apart from other maps' events.
   */
  private val events = MapLibreMapFlutterApi(messenger, viewId.toString())
  /**
   * Read once at creation; when false, onTouch returns at once and no drag is ever tracked.
   */
  private val dragEnabled = params.dragEnabled
  /**
   * Null after dispose; mapView() turns that into an error.
   */
  private var mapView: MapView? = null
  /**
   * Null until onMapReady and again after dispose.
   */
  private var map: MapLibreMap? = null
  /**
   * Null while a style loads and after dispose; isMapReady needs it together with map.
   */
  private var style: Style? = null
  /**
   * The last style asked for; onMapReady loads it, and mapGetStyle falls back to it when the
   * loaded style reports neither JSON nor URI.
   */
  private var styleString: String? = params.styleString
  /**
   * Results of mapWaitForMap calls made before readiness; onStyleLoaded answers them all in order.
   */
  private val mapReadyWaiters = ArrayList<MethodResult>()

  // Options, kept so they hold before the map exists and across style loads.
  private var cameraTargetBounds: LatLngBounds? = null
  /**
   * Kept so onMapReady can apply zoom limits set before the map existed.
   */
  private var minZoom: Float? = null
  private var maxZoom: Float? = null
  /**
   * When false, camera-move events are not sent and camera-idle carries no position.
   */
  private var trackCameraPosition = false
  private var featureTapsTriggersMapClick = false
  private var translucentTextureSurface = false
  private var foregroundLoadColor: Int? = null
  private var myLocationEnabled = false
  /**
   * A PgMyLocationTrackingMode raw value; set back to NONE when the SDK dismisses tracking.
   */
  private var myLocationTrackingMode = 0
  /**
   * A PgMyLocationRenderMode raw value, turned into the SDK mode by renderMode.
   */
  private var myLocationRenderMode = 0
  private var puckStyle: LocationPuckStyle? = null
  /**
   * 'manual' means no engine, so positions come only from locationComponentSetManualLocation; any
   * other value uses GMSLocationEngine.
   */
  private var locationSource = "platform"
  private var locationEngineRequest: LocationEngineRequest? = null
  /**
   * The engine that currently delivers to locationCallback; null for the manual source or before
   * location is first enabled.
   */
  private var locationEngine: LocationEngine? = null
  /**
   * Map settings made before onMapReady, run there in the order they were set.
   */
  private val uiActions = ArrayList<(MapLibreMap) -> Unit>()

  /**
   * Ids of layers whose features report taps and drags; interactiveFeatureAt walks them in the
   * style's layer order, not in this set's order.
   */
  private val interactiveLayerIds = LinkedHashSet<String>()
  /**
   * Text of each inline GeoJSON source, used by sourceSetFeature; dropped when a source switches
   * to a URL or is removed.
   */
  private val geoJsonTexts = HashMap<String, FeatureCollectionText?>()
  /**
   * The snapshot in progress, so dispose can cancel it.
   */
  private var snapshotter: MapSnapshotter? = null
  /**
   * The feature being dragged; non-null only between passing the touch slop and the touch ending.
   */
  private var dragging: Feature? = null
  /**
   * The interactive feature under the last touch down, which becomes the dragged feature once the
   * touch passes the slop.
   */
  private var dragCandidate: Feature? = null
  /**
   * Where the touch went down, in display pixels, for measuring the slop.
   */
  private var dragDown: PointF? = null
  /**
   * Distance in display pixels that a touch on an interactive feature must travel before it counts
   * as a drag.
   */
  private val touchSlop = android.view.ViewConfiguration.get(context).scaledTouchSlop
  /**
   * The map position of the touch down; every drag event reports it as the origin.
   */
  private var dragOrigin: LatLng? = null
  /**
   * The map position of the last drag event; sendDrag measures each delta from it.
   */
  private var dragPrevious: LatLng? = null

  /** Forwards the platform location source's fixes to the Dart side. */
  private val locationCallback = object : LocationEngineCallback<LocationEngineResult> {
    // Only the last location of a batch is sent to Dart.
    override fun onSuccess(result: LocationEngineResult?) {
      result?.lastLocation?.let(::sendUserLocation)
    }

    // Failures are not passed on; Dart simply receives no update.
    override fun onFailure(exception: Exception) {}
  }

  init {
    // The SDK instance is set up before the MapView below is built.
    MapLibre.getInstance(context)
    // Applying the options first fills the fields read just below, the translucent surface and the
    // load colour, and queues uiSettings actions for onMapReady.
    PigeonConvert.applyMapOptions(params.options, this, density)
    val options = MapLibreMapOptions()
      .textureMode(params.textureView)
      .translucentTextureSurface(translucentTextureSurface)
    foregroundLoadColor?.let { options.foregroundLoadColor(it) }
    params.initialCameraPosition?.let { options.camera(PigeonConvert.toCameraPosition(it)) }
    mapView = MapView(context, options).also {
      // The view is taken through create, start and resume at once; dispose runs pause, stop and
      // destroy, and mapPause and mapResume switch between them.
      it.onCreate(null)
      it.onStart()
      it.onResume()
      // onMapReady arrives later; calls made before then find map null.
      it.getMapAsync(this)
      // onTouch returns true to consume an event, which keeps the map from panning while a feature
      // is dragged.
      it.setOnTouchListener { _, event -> onTouch(event) }
      // An icon the style names but doesn't hold is looked up among the app's Flutter assets.
      it.addOnStyleImageMissingListener { name -> if (style != null) addAssetImage(name) }
    }
  }

  override fun getView(): View? = mapView

  override fun dispose() {
    // Only an activated component is disabled, so the enable setter is never used on a component
    // that was never activated.
    map?.locationComponent?.takeIf { it.isLocationComponentActivated }?.isLocationComponentEnabled = false
    // Location updates and the snapshot stop before the view is destroyed.
    locationEngine?.removeLocationUpdates(locationCallback)
    snapshotter?.cancel()
    mapView?.run { onPause(); onStop(); onDestroy() }
    // With the fields cleared, later calls through map(), style() or mapView() fail with an error
    // instead of reaching the destroyed view.
    mapView = null
    map = null
    style = null
  }

  override fun onMapReady(mapLibreMap: MapLibreMap) {
    map = mapLibreMap
    // Runs the settings queued by onMap in the order they were made, then empties the queue so
    // none runs twice.
    uiActions.forEach { it(mapLibreMap) }
    uiActions.clear()
    // setCameraTargetBounds only stores its value while the map is missing, so it is applied here.
    cameraTargetBounds?.let(mapLibreMap::setLatLngBoundsForCameraTarget)
    minZoom?.let { mapLibreMap.setMinZoomPreference(it.toDouble()) }
    maxZoom?.let { mapLibreMap.setMaxZoomPreference(it.toDouble()) }
    // The click is consumed unless onMapClick finds the map gone.
    mapLibreMap.addOnMapClickListener { onMapClick(it) }
    mapLibreMap.addOnMapLongClickListener { latLng ->
      events.onMapLongClick(screenPoint(latLng), toPg(latLng), PigeonReplies.IGNORE)
      // Returning true marks the long click as handled.
      true
    }
    mapLibreMap.addOnCameraMoveStartedListener { events.onCameraMoveStarted(PigeonReplies.IGNORE) }
    mapLibreMap.addOnCameraMoveListener {
      // Camera moves fire often and reach Dart only when trackCameraPosition is set.
      if (trackCameraPosition) events.onCameraMove(toPg(mapLibreMap.cameraPosition), PigeonReplies.IGNORE)
    }
    mapLibreMap.addOnCameraIdleListener {
      // Idle is always sent; the position comes with it only when tracking is on.
      events.onCameraIdle(if (trackCameraPosition) toPg(mapLibreMap.cameraPosition) else null, PigeonReplies.IGNORE)
    }
    // A gesture that moves the map ends tracking in the SDK; the Dart side hears of it.
    mapLibreMap.locationComponent.addOnCameraTrackingChangedListener(object : OnCameraTrackingChangedListener {
      override fun onCameraTrackingDismissed() {
        // Keeping the field in step means a later updateMyLocationEnabled doesn't switch tracking
        // back on.
        myLocationTrackingMode = PgMyLocationTrackingMode.NONE.raw
        events.onCameraTrackingDismissed(PigeonReplies.IGNORE)
      }

      override fun onCameraTrackingChanged(currentMode: Int) {}
    })
    // The style loads only now because loadStyle needs the map; a style set earlier was only
    // stored.
    styleString?.let(::loadStyle)
  }

  // ---- readiness ----

  override fun isMapReady(): Boolean = map != null && style?.isFullyLoaded == true

  /**
   * A caller that arrives before the style is loaded waits until onStyleLoaded answers it.
   */
  override fun mapWaitForMap(result: MethodResult) {
    if (isMapReady()) result.success(null) else mapReadyWaiters.add(result)
  }

  private fun onStyleLoaded(loaded: Style) {
    // style is set before updateMyLocationEnabled, which returns early without a style.
    style = loaded
    updateMyLocationEnabled()
    events.onStyleLoaded(PigeonReplies.IGNORE)
    // Copying before clearing means the loop never walks the list it empties, and each waiter is
    // answered once.
    mapReadyWaiters.toList().also { mapReadyWaiters.clear() }.forEach { it.success(null) }
  }

  private fun loadStyle(value: String) {
    // Without a map the string stays in styleString for onMapReady.
    val map = map ?: return
    // Clearing style makes isMapReady false, and the style calls fail until the new style is in.
    style = null
    val trimmed = value.trim()
    val builder = when {
      trimmed.startsWith("{") -> Style.Builder().fromJson(trimmed)
      trimmed.contains("://") -> Style.Builder().fromUri(trimmed)
      else -> Style.Builder().fromUri("asset://" + assetPath(trimmed))
    }
    map.setStyle(builder) { onStyleLoaded(it) }
  }

  override fun rejectDuplicateLayerId(layerId: String, result: MethodResult): Boolean =
    (style().getLayer(layerId) != null).also {
      if (it) result.error("LAYER_ALREADY_EXISTS", "A layer with id '$layerId' already exists.", null)
    }

  override fun rejectDuplicateSourceId(sourceId: String, result: MethodResult): Boolean =
    (style().getSource(sourceId) != null).also {
      if (it) result.error("SOURCE_ALREADY_EXISTS", "A source with id '$sourceId' already exists.", null)
    }

  /**
   * error() throws IllegalStateException, so calls made at the wrong time fail instead of doing
   * nothing.
   */
  private fun map(): MapLibreMap = map ?: error("The map is not ready.")

  private fun style(): Style = style ?: error("The style is not loaded.")

  private fun mapView(): MapView = mapView ?: error("The map view is disposed.")

  // ---- camera ----

  override fun cameraMove(cameraUpdate: PgCameraUpdate, result: MethodResult) {
    // For a non-finite number the result is already answered with an error, so the method stops
    // here.
    val update = cameraUpdate(cameraUpdate, result) ?: return
    map().moveCamera(update, callback(result))
  }

  override fun cameraEase(
    cameraUpdate: PgCameraUpdate, duration: Long?, interpolation: PgCameraAnimationInterpolation?, result: MethodResult
  ) {
    val update = cameraUpdate(cameraUpdate, result) ?: return
    // The duration defaults to 300 ms; easing is on for every interpolation except LINEAR, null
    // included.
    map().easeCamera(update, (duration ?: DEFAULT_DURATION_MS).toInt(),
      interpolation != PgCameraAnimationInterpolation.LINEAR, callback(result))
  }

  override fun cameraAnimate(cameraUpdate: PgCameraUpdate, duration: Long?, result: MethodResult) {
    val update = cameraUpdate(cameraUpdate, result) ?: return
    // Without a duration the SDK's own animation length applies.
    if (duration != null) map().animateCamera(update, duration.toInt(), callback(result))
    else map().animateCamera(update, callback(result))
  }

  /** The SDK's update, or null after answering INVALID_ARGUMENT for a non-finite number. */
  private fun cameraUpdate(update: PgCameraUpdate, result: MethodResult): org.maplibre.android.camera.CameraUpdate? =
    PigeonConvert.nonFiniteReason(update)?.let { result.error("INVALID_ARGUMENT", it, null); return null }
      ?: PigeonConvert.toCameraUpdate(update, map(), density)

  /** True when the move ran to its end, false when it was cancelled. */
  private fun callback(result: MethodResult) = object : MapLibreMap.CancelableCallback {
    override fun onCancel() = result.success(false)
    override fun onFinish() = result.success(true)
  }

  override fun mapQueryCameraPosition(result: MethodResult) = result.success(toPg(map().cameraPosition))

  override fun mapSetCameraBounds(
    west: Double, north: Double, south: Double, east: Double, padding: Long, result: MethodResult
  ) {
    // LatLngBounds.from takes north, east, south, west, so the call's west, north, south, east
    // arguments are reordered.
    val bounds = LatLngBounds.from(north, east, south, west)
    // One padding serves all four sides, converted once, e.g. 10 at density 3 gives 30 px.
    map().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Convert.toPixels(padding.toDouble(), density)))
    result.success(null)
  }

  override fun mapUpdateContentInsets(insets: PgEdgeInsets, animated: Boolean, result: MethodResult) {
    // paddingTo takes display pixels, so each inset is scaled; unlike Convert.toPixels these stay
    // unrounded.
    val padding = CameraUpdateFactory.paddingTo(
      insets.left * density, insets.top * density, insets.right * density, insets.bottom * density)
    // The animated path eases over 300 ms; both paths answer true or false through callback.
    if (animated) map().easeCamera(padding, DEFAULT_DURATION_MS.toInt(), callback(result))
    else map().moveCamera(padding, callback(result))
  }

  override fun locationComponentSetTrackingCameraOptions(tilt: Double, duration: Long?, result: MethodResult) {
    val component = map().locationComponent
    // Answers false and changes nothing when the component was never activated.
    if (!component.isLocationComponentActivated) return result.success(false)
    // Without a duration the SDK's default tilt animation length applies.
    if (duration != null) component.tiltWhileTracking(tilt, duration) else component.tiltWhileTracking(tilt)
    result.success(true)
  }

  // ---- options ----

  override fun mapUpdate(options: PgMapOptions, result: MethodResult) {
    // Options go through the same setters used at creation; map-dependent ones run now or are
    // queued.
    PigeonConvert.applyMapOptions(options, this, density)
    // Answers the current camera only when tracking is on and the map exists; otherwise null.
    result.success(if (trackCameraPosition) map?.cameraPosition?.let(::toPg) else null)
  }

  /** Runs [action] on the map now, or once it exists. */
  private fun onMap(action: (MapLibreMap) -> Unit) {
    // let returns Unit when map exists, so the queue is used only while map is null.
    map?.let(action) ?: uiActions.add(action)
  }

  /**
   * Stored; updateMyLocationEnabled then reactivates the component with the new request.
   */
  override fun setLocationEngineProperties(request: LocationEngineRequest) {
    locationEngineRequest = request
    updateMyLocationEnabled()
  }

  override fun setLocationSource(source: String) {
    locationSource = source
    updateMyLocationEnabled()
  }

  override fun setCameraTargetBounds(bounds: LatLngBounds?) {
    cameraTargetBounds = bounds
    // Null clears the bounds; while the map is missing, onMapReady applies the stored value.
    map?.setLatLngBoundsForCameraTarget(bounds)
  }

  override fun setCompassEnabled(compassEnabled: Boolean) = onMap { it.uiSettings.isCompassEnabled = compassEnabled }

  override fun setStyleString(styleString: String) {
    this.styleString = styleString
    // The string is stored even when loading has to wait for the map.
    loadStyle(styleString)
  }

  override fun setMinMaxZoomPreference(min: Float?, max: Float?) {
    minZoom = min
    maxZoom = max
    // A null limit falls back to 0 or 25.5, so clearing a limit restores the full range.
    onMap { map ->
      map.setMinZoomPreference((min ?: MIN_ZOOM).toDouble())
      map.setMaxZoomPreference((max ?: MAX_ZOOM).toDouble())
    }
  }

  override fun setRotateGesturesEnabled(rotateGesturesEnabled: Boolean) =
    onMap { it.uiSettings.isRotateGesturesEnabled = rotateGesturesEnabled }

  override fun setScrollGesturesEnabled(scrollGesturesEnabled: Boolean) =
    onMap { it.uiSettings.isScrollGesturesEnabled = scrollGesturesEnabled }

  override fun setTiltGesturesEnabled(tiltGesturesEnabled: Boolean) =
    onMap { it.uiSettings.isTiltGesturesEnabled = tiltGesturesEnabled }

  override fun setZoomGesturesEnabled(zoomGesturesEnabled: Boolean) =
    onMap { it.uiSettings.isZoomGesturesEnabled = zoomGesturesEnabled }

  override fun setPanInertia(panInertia: Int) = onMap {
    // An unknown raw value is treated as NORMAL.
    val inertia = PgPanInertia.ofRaw(panInertia) ?: PgPanInertia.NORMAL
    // NONE turns fling animation off; FAST uses 75 ms against NORMAL's 150 ms base time.
    it.uiSettings.isFlingVelocityAnimationEnabled = inertia != PgPanInertia.NONE
    it.uiSettings.flingAnimationBaseTime = if (inertia == PgPanInertia.FAST) FAST_FLING_MS else NORMAL_FLING_MS
  }

  override fun setTrackCameraPosition(trackCameraPosition: Boolean) {
    // Takes effect from the next camera event; nothing is sent now.
    this.trackCameraPosition = trackCameraPosition
  }

  override fun setDoubleClickZoomEnabled(doubleClickZoomEnabled: Boolean) =
    onMap { it.uiSettings.isDoubleTapGesturesEnabled = doubleClickZoomEnabled }

  override fun setMyLocationEnabled(myLocationEnabled: Boolean) {
    // Each location setter stores its value and calls updateMyLocationEnabled, which waits for map
    // and style; onStyleLoaded calls it again, so earlier values still apply.
    this.myLocationEnabled = myLocationEnabled
    updateMyLocationEnabled()
  }

  override fun setMyLocationTrackingMode(myLocationTrackingMode: Int) {
    this.myLocationTrackingMode = myLocationTrackingMode
    updateMyLocationEnabled()
  }

  override fun setMyLocationRenderMode(myLocationRenderMode: Int) {
    this.myLocationRenderMode = myLocationRenderMode
    updateMyLocationEnabled()
  }

  override fun setMyLocationStyle(style: LocationPuckStyle) {
    puckStyle = style
    updateMyLocationEnabled()
  }

  override fun setLogoEnabled(logoEnabled: Boolean) = onMap { it.uiSettings.isLogoEnabled = logoEnabled }

  /**
   * Convert.toGravity maps an unknown position to bottom end.
   */
  override fun setLogoViewGravity(gravity: Int) = onMap { it.uiSettings.logoGravity = Convert.toGravity(gravity) }

  /**
   * x serves as both side margins and y as both top and bottom margins.
   */
  override fun setLogoViewMargins(x: Int, y: Int) = onMap { it.uiSettings.setLogoMargins(x, y, x, y) }

  override fun setCompassGravity(gravity: Int) = onMap { it.uiSettings.compassGravity = Convert.toGravity(gravity) }

  override fun setCompassViewMargins(x: Int, y: Int) = onMap { it.uiSettings.setCompassMargins(x, y, x, y) }

  override fun setAttributionEnabled(attributionEnabled: Boolean) =
    onMap { it.uiSettings.isAttributionEnabled = attributionEnabled }

  override fun setAttributionButtonGravity(gravity: Int) =
    onMap { it.uiSettings.attributionGravity = Convert.toGravity(gravity) }

  override fun setAttributionButtonMargins(x: Int, y: Int) = onMap { it.uiSettings.setAttributionMargins(x, y, x, y) }

  override fun setAttributionButtonColor(color: Int) = onMap { it.uiSettings.setAttributionTintColor(color) }

  /** Takes effect at creation only: the view's foreground before the first frame. */
  override fun setForegroundLoadColor(color: Int) {
    // Read only in init after the creation options, so values from later mapUpdate calls are
    // stored but change nothing.
    foregroundLoadColor = color
  }

  /** Takes effect at creation only: the texture surface is made then. */
  override fun setTranslucentTextureSurface(translucentTextureSurface: Boolean) {
    this.translucentTextureSurface = translucentTextureSurface
  }

  override fun setFeatureTapsTriggersMapClick(featureTapsTriggersMapClick: Boolean) {
    // Read by onMapClick on each tap.
    this.featureTapsTriggersMapClick = featureTapsTriggersMapClick
  }

  override fun setSymbolPlacementTransitionsEnabled(enabled: Boolean) = onMap {
    // getStyle waits for the loaded style; transitions last 300 ms or 0, and placement transitions
    // follow enabled.
    it.getStyle { style ->
      style.transition = org.maplibre.android.style.layers.TransitionOptions(
        if (enabled) DEFAULT_DURATION_MS else 0, 0, enabled)
    }
  }

  // ---- user location ----

  /** Activates, shows or hides the location component to match the options, once the style is in. */
  private fun updateMyLocationEnabled() {
    // Does nothing until both map and style exist, because activation needs the loaded style.
    val map = map ?: return
    val style = style ?: return
    val component = map.locationComponent
    if (!myLocationEnabled) {
      // Updates stop, but the engine is kept for reuse when location is enabled again.
      if (component.isLocationComponentActivated) component.isLocationComponentEnabled = false
      locationEngine?.removeLocationUpdates(locationCallback)
      return
    }
    // The manual source gives a null engine, so the component shows only forced positions;
    // otherwise the current engine is reused or a GMSLocationEngine is made.
    val engine = if (locationSource == "manual") null else locationEngine ?: GMSLocationEngine(context)
    // When the engine changes, the old one stops calling locationCallback before it is replaced.
    if (engine !== locationEngine) locationEngine?.removeLocationUpdates(locationCallback)
    locationEngine = engine
    // Without properties from Dart, updates are asked for every 1000 ms.
    val request = locationEngineRequest ?: LocationEngineRequest.Builder(DEFAULT_INTERVAL_MS).build()
    // The puck style overrides only what it sets on top of the builder's defaults.
    val options = (puckStyle?.applyTo(LocationComponentOptions.builder(context)) ?: LocationComponentOptions.builder(context)).build()
    // Activation runs on every call, so changing any location option rebuilds the component with
    // the current engine, request and puck style.
    component.activateLocationComponent(
      LocationComponentActivationOptions.builder(context, style)
        .locationComponentOptions(options)
        .useDefaultLocationEngine(false)
        .locationEngine(engine)
        .locationEngineRequest(request)
        .build()
    )
    component.isLocationComponentEnabled = true
    // The camera and render modes are set after enabling, from the stored raw values.
    component.cameraMode = cameraMode(myLocationTrackingMode)
    component.renderMode = renderMode(myLocationRenderMode)
    // Dart receives each location through locationCallback; repeating this with the same callback
    // reuses GMSLocationEngine's fused listener.
    engine?.requestLocationUpdates(request, locationCallback, null)
  }

  override fun mapUpdateMyLocationTrackingMode(mode: PgMyLocationTrackingMode, result: MethodResult) {
    // Stored first so a later updateMyLocationEnabled keeps this mode; the component's camera
    // changes only if it is activated.
    myLocationTrackingMode = mode.raw
    val component = map().locationComponent
    if (component.isLocationComponentActivated) component.cameraMode = cameraMode(mode.raw)
    // Dart is told of the change even when the component is inactive.
    events.onCameraTrackingChanged(mode, PigeonReplies.IGNORE)
    result.success(null)
  }

  override fun locationComponentGetLastLocation(result: MethodResult) {
    val component = map().locationComponent
    // Null when the component is inactive.
    val location = if (component.isLocationComponentActivated) component.lastKnownLocation else null
    result.success(location?.let { PgLatLng(it.latitude, it.longitude) })
  }

  override fun locationComponentSetManualLocation(update: PgManualLocationUpdate, result: MethodResult) {
    // Optional fields are set only when given, so their has-flags stay false otherwise and
    // sendUserLocation sends null for them.
    val location = Location("manual").apply {
      latitude = update.position.latitude
      longitude = update.position.longitude
      time = update.timestamp
      update.horizontalAccuracy?.let { accuracy = it.toFloat() }
      update.verticalAccuracy?.let { verticalAccuracyMeters = it.toFloat() }
      update.altitude?.let { altitude = it }
      update.bearing?.let { bearing = it.toFloat() }
      update.speed?.let { speed = it.toFloat() }
    }
    val component = map().locationComponent
    // An inactive component doesn't take the position, but Dart still receives it.
    if (component.isLocationComponentActivated) component.forceLocationUpdate(location)
    sendUserLocation(location)
    result.success(null)
  }

  private fun sendUserLocation(location: Location) {
    // Each optional value is sent only when the Location says it has one, so an unset 0 is never
    // reported as a reading.
    events.onUserLocationUpdate(
      PgUserLocation(
        PgLatLng(location.latitude, location.longitude),
        location.altitude.takeIf { location.hasAltitude() },
        location.bearing.toDouble().takeIf { location.hasBearing() },
        location.speed.toDouble().takeIf { location.hasSpeed() },
        location.accuracy.toDouble().takeIf { location.hasAccuracy() },
        location.verticalAccuracyMeters.toDouble().takeIf { location.hasVerticalAccuracy() },
        location.time,
      ),
      PigeonReplies.IGNORE,
    )
  }

  // ---- taps and drags ----

  private fun onMapClick(latLng: LatLng): Boolean {
    // Returns false, leaving the click to the SDK, only when the map is gone.
    val map = map ?: return false
    // The click's position is projected back to screen pixels so features can be queried there.
    val point = map.projection.toScreenLocation(latLng)
    // Without an interactive feature, a pair of nulls keeps the destructuring valid.
    val (feature, layerId) = interactiveFeatureAt(point) ?: (null to null)
    if (feature != null) {
      events.onFeatureTap(PgFeatureTap(feature.id(), toPg(point), toPg(latLng), layerId), PigeonReplies.IGNORE)
      // A feature tap hides the map click unless featureTapsTriggersMapClick is set, in which case
      // Dart gets both events.
      if (!featureTapsTriggersMapClick) return true
    }
    events.onMapClick(toPg(point), toPg(latLng), PigeonReplies.IGNORE)
    return true
  }

  /** The top interactive feature at [point] and its layer's id. */
  private fun interactiveFeatureAt(point: PointF): Pair<Feature, String>? {
    val map = map ?: return null
    // Layers are walked from the top of the style down, so a feature drawn higher wins; the first
    // interactive layer with a feature at the point decides.
    return map.style?.layers.orEmpty().asReversed().filter { it.id in interactiveLayerIds }
      .firstNotNullOfOrNull { layer -> map.queryRenderedFeatures(point, layer.id).firstOrNull()?.let { it to layer.id } }
  }

  /**
   * A touch that starts on an interactive feature and moves past the touch slop drags the feature:
   * the map stops following it. Anything else, a tap on the feature included, goes on to the map.
   */
  private fun onTouch(event: MotionEvent): Boolean {
    // Returning false passes the event on to the MapView's own gestures.
    if (!dragEnabled) return false
    val map = map ?: return false
    val point = PointF(event.x, event.y)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A touch down away from any interactive feature leaves the candidate null, so the moves
        // that follow go to the map.
        dragCandidate = interactiveFeatureAt(point)?.first
        dragDown = point
        dragOrigin = map.projection.fromScreenLocation(point)
        dragPrevious = dragOrigin
        // The touch down is never consumed, so a tap still reaches the map's click detection.
        return false
      }
      MotionEvent.ACTION_MOVE -> {
        if (dragging == null) {
          val candidate = dragCandidate ?: return false
          val down = dragDown ?: return false
          // Moves within the slop stay with the map, e.g. with a 24 px slop a move of (10, 20) is
          // about 22.4 px and is not yet a drag.
          if (Math.hypot((point.x - down.x).toDouble(), (point.y - down.y).toDouble()) < touchSlop) return false
          // The map has already seen the touch down and the moves so far, so a copied cancel ends
          // its gesture and it doesn't pan along with the drag.
          mapView?.onTouchEvent(MotionEvent.obtain(event).also { it.action = MotionEvent.ACTION_CANCEL })
          dragging = candidate
          dragCandidate = null
          // The start event has a zero delta, so the drag event right after it carries the whole
          // move made inside the slop.
          sendDrag(down, dragOrigin!!, "start")
        }
        // Every move from here on, the first one included, is sent and consumed.
        sendDrag(point, map.projection.fromScreenLocation(point), "drag")
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // A lift without a drag clears the candidate and lets the map finish its tap.
        dragCandidate = null
        if (dragging == null) return false
        sendDrag(point, map.projection.fromScreenLocation(point), "end")
        // Cleared only after the end event, which still needs the feature's id.
        dragging = null
      }
      else -> return dragging != null
    }
    return true
  }

  private fun sendDrag(point: PointF, current: LatLng, eventType: String) {
    // With no previous position, the delta is zero.
    val previous = dragPrevious ?: current
    // The delta is the change since the last event in degrees, e.g. from (10.0, 20.0) to (10.001,
    // 20.002) it is (0.001, 0.002), while the origin stays at the touch down.
    val delta = PgLatLng(current.latitude - previous.latitude, current.longitude - previous.longitude)
    events.onFeatureDrag(
      PgFeatureDrag(dragging?.id(), toPg(point), toPg(dragOrigin ?: current), toPg(current), delta, eventType),
      PigeonReplies.IGNORE,
    )
    // The next event measures its delta from here.
    dragPrevious = current
  }

  // ---- layers ----

  private fun addLayer(
    layer: Layer, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, enableInteraction: Boolean, result: MethodResult,
  ) {
    // Properties are applied before the layer joins the style; Convert sorts them into layout and
    // paint by name.
    layer.setProperties(*Convert.toPropertyValues(properties))
    minzoom?.let { layer.minZoom = it.toFloat() }
    maxzoom?.let { layer.maxZoom = it.toFloat() }
    // A null belowLayerId puts the layer on top.
    if (belowLayerId != null) style().addLayerBelow(layer, belowLayerId) else style().addLayer(layer)
    // Re-adding an id without interaction removes it from the set, so an older layer's interactive
    // flag doesn't carry over.
    if (enableInteraction) interactiveLayerIds.add(layer.id) else interactiveLayerIds.remove(layer.id)
    result.success(null)
  }

  /** [filter] (JSON) as the SDK's expression; null for none. */
  private fun filter(filter: String?): Expression? = filter?.let { toFilterExpression(PigeonConvert.parseFilterJson(it)) }

  /**
   * Background, color-relief, hillshade and raster layers get no filter or source layer and are
   * never interactive.
   */
  override fun backgroundLayerAdd(
    layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(BackgroundLayer(layerId), belowLayerId, minzoom, maxzoom, properties, false, result)

  /**
   * setSourceLayer and setFilter run before addLayer adds the layer; a null filter leaves the
   * layer unfiltered.
   */
  override fun circleLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?,
    maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(CircleLayer(layerId, sourceId).apply {
    sourceLayer?.let(::setSourceLayer); filter(filter)?.let(::setFilter)
  }, belowLayerId, minzoom, maxzoom, properties, enableInteraction, result)

  override fun colorReliefLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(ColorReliefLayer(layerId, sourceId), belowLayerId, minzoom, maxzoom, properties, false, result)

  override fun fillExtrusionLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?,
    maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(FillExtrusionLayer(layerId, sourceId).apply {
    sourceLayer?.let(::setSourceLayer); filter(filter)?.let(::setFilter)
  }, belowLayerId, minzoom, maxzoom, properties, enableInteraction, result)

  override fun fillLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?,
    maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(FillLayer(layerId, sourceId).apply {
    sourceLayer?.let(::setSourceLayer); filter(filter)?.let(::setFilter)
  }, belowLayerId, minzoom, maxzoom, properties, enableInteraction, result)

  /**
   * Heatmaps are always added as non-interactive.
   */
  override fun heatmapLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?,
    maxzoom: Double?, filter: String?, properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(HeatmapLayer(layerId, sourceId).apply {
    sourceLayer?.let(::setSourceLayer); filter(filter)?.let(::setFilter)
  }, belowLayerId, minzoom, maxzoom, properties, false, result)

  override fun hillshadeLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(HillshadeLayer(layerId, sourceId), belowLayerId, minzoom, maxzoom, properties, false, result)

  override fun lineLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?,
    maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(LineLayer(layerId, sourceId).apply {
    sourceLayer?.let(::setSourceLayer); filter(filter)?.let(::setFilter)
  }, belowLayerId, minzoom, maxzoom, properties, enableInteraction, result)

  override fun rasterLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?,
    properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(RasterLayer(layerId, sourceId), belowLayerId, minzoom, maxzoom, properties, false, result)

  override fun symbolLayerAdd(
    sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?,
    maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, result: MethodResult,
  ) = addLayer(SymbolLayer(layerId, sourceId).apply {
    sourceLayer?.let(::setSourceLayer); filter(filter)?.let(::setFilter)
  }, belowLayerId, minzoom, maxzoom, properties, enableInteraction, result)

  /**
   * An image layer is a raster layer over an image source with no properties; styleAddLayer always
   * puts it on top.
   */
  override fun styleAddLayer(
    imageLayerId: String, imageSourceId: String, minzoom: Double?, maxzoom: Double?, result: MethodResult,
  ) = addLayer(RasterLayer(imageLayerId, imageSourceId), null, minzoom, maxzoom, emptyMap(), false, result)

  override fun styleAddLayerBelow(
    imageLayerId: String, imageSourceId: String, belowLayerId: String, minzoom: Double?, maxzoom: Double?,
    result: MethodResult,
  ) = addLayer(RasterLayer(imageLayerId, imageSourceId), belowLayerId, minzoom, maxzoom, emptyMap(), false, result)

  /**
   * An unknown id throws IllegalArgumentException, so the calls that use this helper fail rather
   * than answer.
   */
  private fun layer(layerId: String): Layer = style().getLayer(layerId)
    ?: throw IllegalArgumentException("No layer with id '$layerId'.")

  /**
   * Any visibility other than none counts as visible.
   */
  override fun layerGetVisibility(layerId: String, result: MethodResult) =
    result.success(layer(layerId).visibility.value != Property.NONE)

  override fun layerSetVisibility(layerId: String, visible: Boolean, result: MethodResult) {
    layer(layerId).setProperties(PropertyFactory.visibility(if (visible) Property.VISIBLE else Property.NONE))
    result.success(null)
  }

  /** The ids that have no layer; the others are set. */
  override fun layerSetVisibilityBatch(layerIds: List<String>, visible: Boolean, result: MethodResult) {
    // The filter predicate sets each existing layer as a side effect and keeps the missing ids,
    // e.g. ['a', 'zz'] with no 'zz' sets 'a' and answers ['zz'].
    val missing = layerIds.filter { id ->
      val layer = style().getLayer(id)
      layer?.setProperties(PropertyFactory.visibility(if (visible) Property.VISIBLE else Property.NONE))
      layer == null
    }
    result.success(missing)
  }

  override fun layerSetProperties(layerId: String, properties: Map<String, Any?>, result: MethodResult) {
    layer(layerId).setProperties(*Convert.toPropertyValues(properties))
    result.success(null)
  }

  override fun layerSetZoomRange(layerId: String, minzoom: Double, maxzoom: Double, result: MethodResult) {
    // Both bounds are replaced together, as floats.
    layer(layerId).apply { minZoom = minzoom.toFloat(); maxZoom = maxzoom.toFloat() }
    result.success(null)
  }

  override fun styleSetFilter(layerId: String, filter: String?, result: MethodResult) {
    // A null filter becomes literal true, which lets every feature through; a layer kind without
    // filters is left unchanged but the call still succeeds.
    setFilter(layer(layerId), filter(filter) ?: Expression.literal(true))
    result.success(null)
  }

  override fun mapSetLayerFilter(id: String, filter: String, result: MethodResult) {
    // Unlike styleSetFilter, an unknown layer answers false instead of throwing, and the answer
    // also tells whether the layer kind took the filter.
    val layer = style().getLayer(id) ?: return result.success(false)
    result.success(setFilter(layer, filter(filter) ?: Expression.literal(true)))
  }

  /** False for a layer kind that takes no filter. */
  private fun setFilter(layer: Layer, filter: Expression): Boolean {
    // Only these six kinds take filters; every other kind reaches else.
    when (layer) {
      is CircleLayer -> layer.setFilter(filter)
      is FillLayer -> layer.setFilter(filter)
      is FillExtrusionLayer -> layer.setFilter(filter)
      is HeatmapLayer -> layer.setFilter(filter)
      is LineLayer -> layer.setFilter(filter)
      is SymbolLayer -> layer.setFilter(filter)
      else -> return false
    }
    return true
  }

  private fun getFilter(layer: Layer): Expression? = when (layer) {
    is CircleLayer -> layer.filter
    is FillLayer -> layer.filter
    is FillExtrusionLayer -> layer.filter
    is HeatmapLayer -> layer.filter
    is LineLayer -> layer.filter
    is SymbolLayer -> layer.filter
    else -> null
  }

  /**
   * The filter goes back as JSON array text, or null when the layer has none or its kind takes
   * none.
   */
  override fun styleGetFilter(layerId: String, result: MethodResult) =
    result.success(getFilter(layer(layerId))?.let { gson.toJsonTree(it.toArray()).toString() })

  override fun styleMoveLayer(layerId: String, belowLayerId: String?, result: MethodResult) {
    val layer = layer(layerId)
    // Moving means removing and adding again; the interactive flag stays with the id.
    style().removeLayer(layer)
    if (belowLayerId != null) style().addLayerBelow(layer, belowLayerId) else style().addLayer(layer)
    result.success(null)
  }

  override fun styleRemoveLayer(layerId: String, result: MethodResult) {
    style().removeLayer(layerId)
    // Forgetting the id means a later layer that reuses it starts out non-interactive.
    interactiveLayerIds.remove(layerId)
    result.success(null)
  }

  override fun styleGetLayerIds(result: MethodResult) = result.success(style().layers.map { it.id })

  override fun styleGetLayerProperties(layerId: String, result: MethodResult) {
    val layer = style().getLayer(layerId) ?: return result.success(null)
    // An unknown id answers null; otherwise the answer is JSON text with the id, zoom range,
    // visibility and any filter.
    val json = JsonObject().apply {
      addProperty("id", layer.id)
      addProperty("minzoom", layer.minZoom)
      addProperty("maxzoom", layer.maxZoom)
      addProperty("visibility", layer.visibility.value)
      getFilter(layer)?.let { add("filter", gson.toJsonTree(it.toArray())) }
    }
    result.success(json.toString())
  }

  // ---- style ----

  override fun styleSetStyle(style: String, result: MethodResult) {
    // Answers before the new style has loaded; a caller that needs it loaded uses mapWaitForMap.
    setStyleString(style)
    result.success(null)
  }

  /**
   * Prefers the loaded style's JSON, then its URI, then the last string asked for, skipping empty
   * values.
   */
  override fun mapGetStyle(result: MethodResult) =
    result.success(style?.json?.takeIf { it.isNotEmpty() } ?: style?.uri?.takeIf { it.isNotEmpty() } ?: styleString)

  override fun styleSetLight(light: Map<String, Any?>, result: MethodResult) {
    // A style without a light answers success and changes nothing.
    val target = style().light ?: return result.success(null)
    (light["anchor"] as String?)?.let(target::setAnchor)
    (light["color"] as String?)?.let(target::setColor)
    (light["intensity"] as Number?)?.let { target.intensity = it.toFloat() }
    (light["position"] as List<*>?)?.map { (it as Number).toFloat() }?.let {
      // The first three numbers become the Position in the order given.
      target.position = Position(it[0], it[1], it[2])
    }
    result.success(null)
  }

  override fun styleSetGlobalStateProperty(name: String, value: String, result: MethodResult) {
    // The value text goes through Convert.toJson, which hands a string to
    // PigeonConvert.parseFilterJson.
    style().setGlobalStateProperty(name, Convert.toJson(value))
    result.success(null)
  }

  override fun styleGetGlobalState(result: MethodResult) = result.success(style().globalState.toString())

  override fun mapSetMapLanguage(language: String, result: MethodResult) {
    // Each label becomes the name in that language, falling back to name, e.g. 'de' reads name:de
    // first.
    val field = Expression.coalesce(Expression.get("name:$language"), Expression.get("name"))
    // This replaces every symbol layer's text-field, whatever the style had set.
    style().layers.filterIsInstance<SymbolLayer>().forEach { it.setProperties(PropertyFactory.textField(field)) }
    result.success(null)
  }

  /**
   * Only the language part of the locale is used, e.g. 'en' for English as used in the United
   * States.
   */
  override fun mapMatchMapLanguageWithDeviceDefault(result: MethodResult) =
    mapSetMapLanguage(Locale.getDefault().language, result)

  override fun styleAddImage(
    name: String, bytes: ByteArray, length: Long, sdf: Boolean, pixelRatio: Double?, result: MethodResult,
  ) {
    // Decoding stops at length bytes; bytes that won't decode throw instead of answering.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, length.toInt())
      ?: throw IllegalArgumentException("The image bytes could not be decoded.")
    // The ratio is scaled against the 160 baseline, e.g. ratio 2.0 gives a bitmap density of 320.
    pixelRatio?.let { bitmap.density = (it * BASE_DENSITY).toInt() }
    style().addImage(name, bitmap, sdf)
    result.success(null)
  }

  /** Adds a Flutter asset image under its asset name, at the ratio best for this display. */
  private fun addAssetImage(name: String): Boolean {
    // A missing asset returns false and adds nothing, so the icon stays missing.
    val bitmap = AssetIcons.load(context.assets, assetPath(name), density) ?: return false
    style().addImage(name, bitmap)
    return true
  }

  // ---- sources ----

  /**
   * [geojson] with each feature whose id is a JSON string marked, so that queries give the id back
   * as a string (see [FeatureJson.STRING_ID_MARKER]).
   */
  private fun markStringIds(geojson: String): String {
    // The features of a FeatureCollection are marked in place; an object with no features array is
    // treated as a single feature.
    val json = JsonParser.parseString(geojson)
    val features = json.asJsonObject.getAsJsonArray("features") ?: JsonArray().apply { add(json) }
    // Only ids that are JSON strings are marked; numeric ids are left as they are.
    for (feature in features.map { it.asJsonObject }.filter { (it["id"] as? JsonPrimitive)?.isString == true }) {
      // A feature without a properties object gets one, so the marker has somewhere to go.
      val properties = feature["properties"] as? JsonObject ?: JsonObject().also { feature.add("properties", it) }
      properties.addProperty(FeatureJson.STRING_ID_MARKER, true)
    }
    return json.toString()
  }

  override fun sourceAddGeoJson(sourceId: String, geojson: String, result: MethodResult) {
    val marked = markStringIds(geojson)
    // The source gets the marked text, and the same text is kept for sourceSetFeature.
    style().addSource(GeoJsonSource(sourceId, marked))
    // parse may give null, which is stored, and sourceSetFeature then answers FEATURE_NOT_FOUND.
    geoJsonTexts[sourceId] = FeatureCollectionText.parse(marked)
    result.success(null)
  }

  /**
   * Throws when the id is unknown or names a source of another kind.
   */
  private fun geoJsonSource(sourceId: String): GeoJsonSource = style().getSourceAs<GeoJsonSource>(sourceId)
    ?: throw IllegalArgumentException("No GeoJSON source with id '$sourceId'.")

  override fun sourceSetGeoJson(sourceId: String, geojson: String, result: MethodResult) {
    val marked = markStringIds(geojson)
    geoJsonSource(sourceId).setGeoJson(marked)
    geoJsonTexts[sourceId] = FeatureCollectionText.parse(marked)
    result.success(null)
  }

  /** Swaps the feature of the same id in the source's text and sets the whole text again. */
  override fun sourceSetFeature(sourceId: String, geojsonFeature: String, result: MethodResult) {
    // Throws before the text lookup when there is no GeoJSON source with this id.
    val source = geoJsonSource(sourceId)
    val text = geoJsonTexts[sourceId]
    // Fails when no text is kept for the source, as after a switch to a URL, or when no feature
    // shares the new feature's id.
    if (text == null || !text.replace(JsonParser.parseString(markStringIds(geojsonFeature)))) {
      return result.error("FEATURE_NOT_FOUND", "No feature with this id in source '$sourceId'.", null)
    }
    // The source gets the whole updated text, not just the one feature.
    source.setGeoJson(text.toJson())
    result.success(null)
  }

  override fun mapEditGeoJsonSource(id: String, data: String, result: MethodResult) {
    // Answers false instead of throwing when the id names no GeoJSON source.
    val source = style().getSourceAs<GeoJsonSource>(id) ?: return result.success(false)
    val marked = markStringIds(data)
    source.setGeoJson(marked)
    geoJsonTexts[id] = FeatureCollectionText.parse(marked)
    result.success(true)
  }

  override fun mapEditGeoJsonUrl(id: String, url: String, result: MethodResult) {
    val source = style().getSourceAs<GeoJsonSource>(id) ?: return result.success(false)
    source.setUri(url)
    // With the text dropped, later sourceSetFeature calls on this source answer FEATURE_NOT_FOUND.
    geoJsonTexts.remove(id)
    result.success(true)
  }

  /** A source from its style-spec properties: geojson, vector, raster, raster-dem or image. */
  override fun styleAddSource(sourceId: String, properties: Map<String, Any?>, result: MethodResult) {
    // url and tiles serve the vector, raster, raster-dem and image kinds; when tiles are given
    // they win over url.
    val url = properties["url"] as String?
    val tiles = (properties["tiles"] as List<*>?)?.map { it as String }?.toTypedArray()
    // The zoom range, scheme and attribution apply only when tiles are given.
    val tileSet = tiles?.let { TileSet("2.1.0", *it) }?.apply {
      (properties["minzoom"] as Number?)?.let { minZoom = it.toFloat() }
      (properties["maxzoom"] as Number?)?.let { maxZoom = it.toFloat() }
      (properties["scheme"] as String?)?.let { scheme = it }
      (properties["attribution"] as String?)?.let { attribution = it }
    }
    // Raster kinds use 512 when tileSize is absent.
    val tileSize = (properties["tileSize"] as Number?)?.toInt() ?: DEFAULT_TILE_SIZE
    val source: Source = when (val type = properties["type"]) {
      "geojson" -> {
        // data may be a URL string, JSON text or an already decoded value.
        val data = properties["data"]
        val options = GeoJsonOptions().apply {
          (properties["cluster"] as Boolean?)?.let { withCluster(it) }
          (properties["clusterRadius"] as Number?)?.let { withClusterRadius(it.toInt()) }
          (properties["clusterMaxZoom"] as Number?)?.let { withClusterMaxZoom(it.toInt()) }
          (properties["maxzoom"] as Number?)?.let { withMaxZoom(it.toInt()) }
          (properties["buffer"] as Number?)?.let { withBuffer(it.toInt()) }
          (properties["tolerance"] as Number?)?.let { withTolerance(it.toFloat()) }
          (properties["lineMetrics"] as Boolean?)?.let { withLineMetrics(it) }
        }
        // A string that doesn't start with '{' after leading spaces is a URL; JSON text or a
        // decoded value becomes inline data.
        if (data is String && !data.trimStart().startsWith("{")) {
          GeoJsonSource(sourceId, java.net.URI(data), options)
        } else {
          // Inline data goes through Convert.toJson, then is marked and kept, as in
          // sourceAddGeoJson.
          val text = markStringIds(Convert.toJson(data).toString())
          geoJsonTexts[sourceId] = FeatureCollectionText.parse(text)
          GeoJsonSource(sourceId, text, options)
        }
      }
      "vector" -> if (tileSet != null) VectorSource(sourceId, tileSet) else VectorSource(sourceId, url!!)
      "raster" -> if (tileSet != null) RasterSource(sourceId, tileSet, tileSize) else RasterSource(sourceId, url!!, tileSize)
      "raster-dem" -> if (tileSet != null) RasterDemSource(sourceId, tileSet, tileSize) else RasterDemSource(sourceId, url!!, tileSize)
      "image" -> {
        // Corners arrive as [longitude, latitude] pairs, are swapped into LatLng and keep their
        // order.
        val corners = (properties["coordinates"] as List<*>).map { it as List<*> }
          .map { LatLng((it[1] as Number).toDouble(), (it[0] as Number).toDouble()) }
        ImageSource(sourceId, org.maplibre.android.geometry.LatLngQuad(corners[0], corners[1], corners[2], corners[3]),
          java.net.URI(url!!))
      }
      else -> throw IllegalArgumentException("Unknown source type '$type'.")
    }
    // A url kind without url has already thrown at its url!! before this add, and nothing is
    // answered.
    style().addSource(source)
    result.success(null)
  }

  override fun styleAddImageSource(
    imageSourceId: String, bytes: ByteArray, length: Long, coordinates: PgLatLngQuad, result: MethodResult,
  ) {
    // Non-finite coordinates throw before the image is decoded.
    if (!PigeonConvert.isFinite(coordinates)) {
      throw IllegalArgumentException("Latitude and longitude must be finite numbers.")
    }
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, length.toInt())
      ?: throw IllegalArgumentException("The image bytes could not be decoded.")
    style().addSource(ImageSource(imageSourceId, PigeonConvert.toLatLngQuad(coordinates), bitmap))
    result.success(null)
  }

  override fun styleUpdateImageSource(
    imageSourceId: String, bytes: ByteArray?, length: Long?, coordinates: PgLatLngQuad?, result: MethodResult,
  ) {
    val source = style().getSourceAs<ImageSource>(imageSourceId)
      ?: throw IllegalArgumentException("No image source with id '$imageSourceId'.")
    if (bytes != null) {
      // length defaults to the whole array; bytes that won't decode are skipped and the call still
      // succeeds.
      BitmapFactory.decodeByteArray(bytes, 0, (length ?: bytes.size.toLong()).toInt())?.let(source::setImage)
    }
    coordinates?.let { source.setCoordinates(PigeonConvert.toLatLngQuad(it)) }
    result.success(null)
  }

  override fun styleRemoveSource(sourceId: String, result: MethodResult) {
    style().removeSource(sourceId)
    // Keeps geoJsonTexts in step with the style.
    geoJsonTexts.remove(sourceId)
    result.success(null)
  }

  override fun styleGetSourceIds(result: MethodResult) = result.success(style().sources.map { it.id })

  override fun styleGetSourceProperties(sourceId: String, result: MethodResult) {
    // An unknown id answers null.
    val source = style().getSource(sourceId) ?: return result.success(null)
    val json = JsonObject().apply {
      addProperty("id", source.id)
      source.attribution?.takeIf { it.isNotEmpty() }?.let { addProperty("attribution", it) }
      // Sources of other kinds report only id and attribution.
      when (source) {
        is GeoJsonSource -> { addProperty("type", "geojson"); source.uri?.let { addProperty("data", it) } }
        is VectorSource -> { addProperty("type", "vector"); source.uri?.let { addProperty("url", it) } }
        is RasterDemSource -> { addProperty("type", "raster-dem"); source.uri?.let { addProperty("url", it) } }
        is RasterSource -> { addProperty("type", "raster"); source.uri?.let { addProperty("url", it) } }
        is ImageSource -> { addProperty("type", "image"); source.uri?.let { addProperty("url", it) } }
      }
    }
    result.success(json.toString())
  }

  // ---- queries ----

  override fun mapQueryRenderedFeaturesAtPoint(
    x: Double, y: Double, layerIds: List<String>, filter: String?, result: MethodResult,
  ) {
    // The point is scaled to display pixels, and the filter text becomes an SDK expression through
    // PigeonConvert.
    val features = map().queryRenderedFeatures(
      PointF((x * density).toFloat(), (y * density).toFloat()), PigeonConvert.toQueryFilter(filter), *layerIds.toTypedArray())
    result.success(FeatureJson.of(features))
  }

  override fun mapQueryRenderedFeaturesInRect(
    left: Double, top: Double, right: Double, bottom: Double, layerIds: List<String>, filter: String?, result: MethodResult,
  ) {
    // All four sides are scaled from logical to display pixels.
    val rect = RectF((left * density).toFloat(), (top * density).toFloat(), (right * density).toFloat(), (bottom * density).toFloat())
    result.success(FeatureJson.of(map().queryRenderedFeatures(rect, PigeonConvert.toQueryFilter(filter), *layerIds.toTypedArray())))
  }

  override fun mapQuerySourceFeatures(sourceId: String, sourceLayerId: String?, filter: String?, result: MethodResult) {
    val expression = PigeonConvert.toQueryFilter(filter)
    // Only GeoJSON and vector sources are queried; any other kind, or an unknown id, passes null
    // to FeatureJson.of.
    val features = when (val source = style().getSource(sourceId)) {
      is GeoJsonSource -> source.querySourceFeatures(expression)
      is VectorSource -> source.querySourceFeatures(arrayOf(sourceLayerId ?: ""), expression)
      else -> null
    }
    result.success(FeatureJson.of(features))
  }

  /** A stand-in for the cluster feature: the source finds clusters by their cluster_id. */
  private fun cluster(clusterId: Long) = Feature.fromGeometry(null, JsonObject().apply {
    addProperty("cluster", true)
    // The id goes in as a number property, like the cluster_id the clustered source gives its
    // clusters.
    addProperty("cluster_id", clusterId)
  })

  override fun sourceGetClusterChildren(sourceId: String, clusterId: Long, result: MethodResult) =
    result.success(FeatureJson.of(geoJsonSource(sourceId).getClusterChildren(cluster(clusterId)).features()))

  /**
   * The expansion zoom is answered as a whole number.
   */
  override fun sourceGetClusterExpansionZoom(sourceId: String, clusterId: Long, result: MethodResult) =
    result.success(geoJsonSource(sourceId).getClusterExpansionZoom(cluster(clusterId)).toLong())

  /**
   * limit and offset page through the cluster's leaf points.
   */
  override fun sourceGetClusterLeaves(sourceId: String, clusterId: Long, limit: Long, offset: Long, result: MethodResult) =
    result.success(FeatureJson.of(geoJsonSource(sourceId).getClusterLeaves(cluster(clusterId), limit, offset).features()))

  // ---- feature state ----

  override fun sourceSetFeatureState(
    sourceId: String, featureId: String, state: Map<String, Any?>, sourceLayer: String?, result: MethodResult,
  ) {
    // Gson turns the state map into a JSON object.
    val json = Convert.toJson(state).asJsonObject
    // A vector source needs a source layer; null becomes the empty name.
    when (val source = style().getSource(sourceId)) {
      is GeoJsonSource -> source.setFeatureState(featureId, json)
      is VectorSource -> source.setFeatureState(sourceLayer ?: "", featureId, json)
      else -> throw IllegalArgumentException("No GeoJSON or vector source with id '$sourceId'.")
    }
    result.success(null)
  }

  override fun sourceGetFeatureState(sourceId: String, featureId: String, sourceLayer: String?, result: MethodResult) {
    val state = when (val source = style().getSource(sourceId)) {
      is GeoJsonSource -> source.getFeatureState(featureId)
      is VectorSource -> source.getFeatureState(sourceLayer ?: "", featureId)
      else -> throw IllegalArgumentException("No GeoJSON or vector source with id '$sourceId'.")
    }
    // A missing state answers null; otherwise the answer is its JSON text.
    result.success(state?.toString())
  }

  /** One key of one feature, all keys of one feature, or every feature's state. */
  override fun sourceRemoveFeatureState(
    sourceId: String, featureId: String?, stateKey: String?, sourceLayer: String?, result: MethodResult,
  ) {
    when (val source = style().getSource(sourceId)) {
      is GeoJsonSource -> when {
        // Without a featureId every feature's state is reset, whatever stateKey holds.
        featureId == null -> source.resetFeatureStates()
        stateKey == null -> source.removeFeatureState(featureId)
        else -> source.removeFeatureState(featureId, stateKey)
      }
      is VectorSource -> when {
        // For a vector source the reset covers only the given source layer.
        featureId == null -> source.resetFeatureStates(sourceLayer ?: "")
        stateKey == null -> source.removeFeatureState(sourceLayer ?: "", featureId)
        else -> source.removeFeatureState(sourceLayer ?: "", featureId, stateKey)
      }
      else -> throw IllegalArgumentException("No GeoJSON or vector source with id '$sourceId'.")
    }
    result.success(null)
  }

  // ---- screen and geo ----

  override fun mapToLatLng(x: Double, y: Double, result: MethodResult) =
    result.success(toPg(map().projection.fromScreenLocation(PointF((x * density).toFloat(), (y * density).toFloat()))))

  /**
   * Unlike mapToLatLng, the input here is geographic, and toPg converts the screen point back to
   * logical pixels.
   */
  override fun mapToScreenLocation(latitude: Double, longitude: Double, result: MethodResult) =
    result.success(toPg(map().projection.toScreenLocation(LatLng(latitude, longitude))))

  /** Latitude, longitude pairs in; x, y pairs (logical pixels) out. */
  override fun mapToScreenLocationBatch(coordinates: DoubleArray, result: MethodResult) {
    // The output has the same length as the input: n coordinate pairs in, n screen pairs out.
    val points = DoubleArray(coordinates.size)
    map().projection.toScreenLocations(coordinates, points)
    // Each value is divided by density, e.g. 275 px at density 2.75 is 100.
    result.success(DoubleArray(points.size) { points[it] / density })
  }

  override fun mapGetMetersPerPixelAtLatitude(latitude: Double, result: MethodResult) =
    result.success(map().projection.getMetersPerPixelAtLatitude(latitude) * density)

  override fun mapGetVisibleRegion(result: MethodResult) {
    val bounds = map().projection.visibleRegion.latLngBounds
    // The visible bounds go back as their south-west and north-east corners.
    result.success(PgLatLngBounds(toPg(bounds.southWest), toPg(bounds.northEast)))
  }

  // ---- snapshot ----

  override fun mapTakeSnapshot(width: Long?, height: Long?, result: MethodResult) {
    // Throws after dispose.
    val view = mapView()
    // Without a size the view's size in logical pixels is used, and the pixel ratio restores full
    // resolution, e.g. a 1080 px wide view at density 2.75 gives width 392.
    val options = MapSnapshotter.Options(
      width?.toInt() ?: (view.width / density).toInt(), height?.toInt() ?: (view.height / density).toInt())
      .withCameraPosition(map().cameraPosition)
      .withPixelRatio(density)
    // Inline style JSON wins over the style URI; with neither, no style is set here.
    style?.json?.takeIf { it.isNotEmpty() }?.let { options.withStyleJson(it) }
      ?: style?.uri?.let { options.withStyle(it) }
    val snapshotter = MapSnapshotter(context, options)
    // Only the latest snapshotter is kept for dispose to cancel; the handlers clear the field only
    // if it still holds theirs.
    this.snapshotter = snapshotter
    val callbacks = SnapshotCallbacks(this, snapshotter, result)
    // The same object serves as both the ready callback and the error callback.
    snapshotter.start(callbacks, callbacks)
  }

  // ---- network and cache ----

  override fun mapSetCustomHeaders(headers: Map<String, String>, filter: List<String>, result: MethodResult) {
    // The values live in the companion, so the headers apply to every map's requests, not only
    // this one's.
    customHeaders = headers
    headerFilter = filter
    // Each call installs a new OkHttp client as the SDK's HTTP client; its interceptor reads the
    // companion fields at request time.
    HttpRequestUtil.setOkHttpClient(OkHttpClient.Builder().addInterceptor { chain ->
      val request = chain.request()
      val url = request.url.toString()
      // With a non-empty filter, only URLs containing one of its strings get the headers; an empty
      // filter adds them to every request.
      if (headerFilter.isNotEmpty() && headerFilter.none { url.contains(it) }) return@addInterceptor chain.proceed(request)
      // header() replaces any value the request already had under that name.
      chain.proceed(request.newBuilder().apply { customHeaders.forEach { (k, v) -> header(k, v) } }.build())
    }.build())
    result.success(null)
  }

  override fun mapGetCustomHeaders(result: MethodResult) = result.success(customHeaders)

  override fun mapForceOnlineMode(result: MethodResult) {
    // Marks the SDK as connected for every map, not only this one.
    MapLibre.setConnected(true)
    result.success(null)
  }

  override fun mapClearAmbientCache(result: MethodResult) =
    OfflineManager.getInstance(context).clearAmbientCache(fileSourceCallback(result))

  override fun mapInvalidateAmbientCache(result: MethodResult) =
    OfflineManager.getInstance(context).invalidateAmbientCache(fileSourceCallback(result))

  private fun fileSourceCallback(result: MethodResult) = object : OfflineManager.FileSourceCallback {
    override fun onSuccess() = result.success(null)
    override fun onError(message: String) = result.error("CACHE_ERROR", message, null)
  }

  /** The SDK sends no telemetry; the flag is kept so Dart reads back what it set. */
  override fun mapSetTelemetryEnabled(enabled: Boolean, result: MethodResult) {
    // Kept in the companion, so every map reads back the same value.
    telemetryEnabled = enabled
    result.success(null)
  }

  override fun mapGetTelemetryEnabled(result: MethodResult) = result.success(telemetryEnabled)

  // ---- lifecycle ----

  override fun mapPause(result: MethodResult) {
    // Does nothing after dispose, unlike mapSetMaximumFps, which throws.
    mapView?.onPause()
    result.success(null)
  }

  override fun mapResume(result: MethodResult) {
    mapView?.onResume()
    result.success(null)
  }

  override fun mapSetMaximumFps(fps: Long, result: MethodResult) {
    // mapView() throws after dispose.
    mapView().setMaximumFps(fps.toInt())
    result.success(null)
  }

  // ---- conversions to messages ----

  private fun toPg(latLng: LatLng) = PgLatLng(latLng.latitude, latLng.longitude)

  /**
   * Display pixels are divided by density to give logical pixels.
   */
  private fun toPg(point: PointF) = PgScreenPoint((point.x / density).toDouble(), (point.y / density).toDouble())

  /**
   * map() throws when the map is missing.
   */
  private fun screenPoint(latLng: LatLng) = toPg(map().projection.toScreenLocation(latLng))

  /**
   * A missing camera target is sent as 0, 0.
   */
  private fun toPg(position: CameraPosition) =
    PgCameraPosition(position.bearing, toPg(position.target ?: LatLng(0.0, 0.0)), position.tilt, position.zoom)

  companion object {
    private val gson = Gson()
    // Shared by ease calls without a duration, animated content insets and symbol transitions.
    private const val DEFAULT_DURATION_MS = 300L
    // The update interval used when Dart gives no location properties.
    private const val DEFAULT_INTERVAL_MS = 1000L
    private const val DEFAULT_TILE_SIZE = 512
    private const val NORMAL_FLING_MS = 150L
    private const val FAST_FLING_MS = 75L
    // Android's baseline density, at which one pixel is one logical pixel.
    private const val BASE_DENSITY = 160
    private const val MIN_ZOOM = 0f
    // The upper zoom limit used when Dart clears the maximum.
    private const val MAX_ZOOM = 25.5f

    /** Headers added to the SDK's requests whose URL holds one of [headerFilter] (all if empty). */
    @Volatile private var customHeaders: Map<String, String> = emptyMap()
    // The strings a request URL has to contain to get the headers; when empty, every request gets
    // them.
    @Volatile private var headerFilter: List<String> = emptyList()
    // Only stored and read back; nothing else here uses it.
    @Volatile private var telemetryEnabled = false

    /** [filter] (a JSON array) as the SDK's expression. */
    @JvmStatic
    fun toFilterExpression(filter: JsonElement): Expression = Expression.Converter.convert(filter as JsonArray)

    /** Answers the snapshot as PNG bytes. */
    @JvmStatic
    fun handleSnapshotReady(
      controller: MapLibreMapController, snapshotter: MapSnapshotter, result: MethodResult, snapshot: MapSnapshot,
    ) {
      // PNG is lossless, so the quality argument doesn't change the bytes.
      val out = ByteArrayOutputStream()
      snapshot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
      // The field is cleared only if no newer snapshot has replaced this one.
      if (controller.snapshotter === snapshotter) controller.snapshotter = null
      result.success(out.toByteArray())
    }

    @JvmStatic
    fun handleSnapshotError(
      controller: MapLibreMapController, snapshotter: MapSnapshotter, result: MethodResult, error: String,
    ) {
      // As in handleSnapshotReady, only this snapshotter's own entry is cleared.
      if (controller.snapshotter === snapshotter) controller.snapshotter = null
      result.error("SNAPSHOT_ERROR", error, null)
    }

    /** [PgMyLocationTrackingMode.raw] as the SDK's camera mode. */
    @JvmStatic
    fun cameraMode(raw: Int): Int = when (PgMyLocationTrackingMode.ofRaw(raw)) {
      // An unknown raw value maps to CameraMode.NONE.
      PgMyLocationTrackingMode.TRACKING -> CameraMode.TRACKING
      PgMyLocationTrackingMode.TRACKING_COMPASS -> CameraMode.TRACKING_COMPASS
      PgMyLocationTrackingMode.TRACKING_GPS -> CameraMode.TRACKING_GPS
      PgMyLocationTrackingMode.NONE, null -> CameraMode.NONE
    }

    /** [PgMyLocationRenderMode.raw] as the SDK's render mode. */
    @JvmStatic
    fun renderMode(raw: Int): Int = when (PgMyLocationRenderMode.ofRaw(raw)) {
      // An unknown raw value renders as NORMAL.
      PgMyLocationRenderMode.COMPASS -> RenderMode.COMPASS
      PgMyLocationRenderMode.GPS -> RenderMode.GPS
      PgMyLocationRenderMode.NORMAL, null -> RenderMode.NORMAL
    }
  }
}
