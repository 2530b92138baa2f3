/*
 * Declares every call the Dart side can make on one map view and routes each one to an
 * implementation over Flutter message channels. setUp creates one BasicMessageChannel per method.
 * Each channel's name is built from CHANNEL_PREFIX, the method name and the view's suffix. Its
 * handler casts the incoming argument list by position, calls the matching interface method, and
 * passes the callback's Result to answer, which encodes the reply. All channels share the lazily
 * built codec, which MapLibreMapFactory also hands to PlatformViewFactory. The factory calls setUp
 * with a MapHostApi when a view is created, and again with null and the same suffix on dispose,
 * which clears every handler.
 */
package org.maplibre.maplibregl

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * The map view's host API: each call the Dart side makes on one map view, answered through its
 * callback. [MapHostApi] implements it over a [MapCalls].
 */
interface MapLibreMapHostApi {
  /**
   * Parameter order here is the wire order. setUp reads each argument from the incoming list by
   * index. Adding, removing or reordering a parameter therefore means changing the matching
   * handler in setUp and the Dart sender together. A nullable parameter is one whose slot may hold
   * null. The Dart call gets its reply only when the callback is invoked.
   */
  fun backgroundLayerAdd(layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  /**
   * duration reaches this method as a Long even if the codec delivered a smaller integer type,
   * because setUp converts it through Number. A null duration stays null and is not replaced by a
   * default.
   */
  fun cameraAnimate(cameraUpdate: PgCameraUpdate, duration: Long?, callback: (Result<Boolean?>) -> Unit)

  /**
   * Unlike cameraAnimate and cameraMove, the result here is a non-null Boolean. An implementation
   * can only succeed with a value or fail. interpolation may be null.
   */
  fun cameraEase(cameraUpdate: PgCameraUpdate, duration: Long?, interpolation: PgCameraAnimationInterpolation?, callback: (Result<Boolean>) -> Unit)

  /**
   * cameraMove takes only the camera update and no duration. Its Boolean? result may be null, and
   * a null is then replied as a success.
   */
  fun cameraMove(cameraUpdate: PgCameraUpdate, callback: (Result<Boolean?>) -> Unit)

  /**
   * circle, fill-extrusion, fill, line and symbol layers share this nine-argument shape: source,
   * layer, optional ordering, source layer, zoom bounds, filter, the interaction flag and
   * properties.
   */
  fun circleLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  /**
   * colorRelief, hillshade and raster layers take no sourceLayer, filter or enableInteraction, so
   * their handlers read only six arguments.
   */
  fun colorReliefLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun fillExtrusionLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun fillLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  /**
   * heatmapLayerAdd has sourceLayer and filter but no enableInteraction, so it takes eight
   * arguments rather than the nine of the other vector layer adds.
   */
  fun heatmapLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun hillshadeLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  /**
   * The Boolean? result lets null be a valid success. answer sends it to the Dart side as a null
   * value, not as an error.
   */
  fun layerGetVisibility(layerId: String, callback: (Result<Boolean?>) -> Unit)

  fun layerSetProperties(layerId: String, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun layerSetVisibility(layerId: String, visible: Boolean, callback: (Result<Unit>) -> Unit)

  /**
   * No validation happens before this call, so an empty layerIds list reaches the implementation
   * unchanged. The result is a nullable list of strings.
   */
  fun layerSetVisibilityBatch(layerIds: List<String>, visible: Boolean, callback: (Result<List<String>?>) -> Unit)

  /**
   * Both zoom bounds are required here, unlike the optional minzoom and maxzoom of the layer-add
   * methods. setUp casts them straight to Double, so each must arrive as a floating-point value.
   */
  fun layerSetZoomRange(layerId: String, minzoom: Double, maxzoom: Double, callback: (Result<Unit>) -> Unit)

  fun lineLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun locationComponentGetLastLocation(callback: (Result<PgLatLng?>) -> Unit)

  fun locationComponentSetManualLocation(update: PgManualLocationUpdate, callback: (Result<Unit>) -> Unit)

  /**
   * tilt is required and cast as Double. duration is optional and widened through Number to Long,
   * the same way as the camera methods' duration.
   */
  fun locationComponentSetTrackingCameraOptions(tilt: Double, duration: Long?, callback: (Result<Boolean?>) -> Unit)

  fun mapClearAmbientCache(callback: (Result<Unit>) -> Unit)

  fun mapEditGeoJsonSource(id: String, data: String, callback: (Result<Boolean>) -> Unit)

  fun mapEditGeoJsonUrl(id: String, url: String, callback: (Result<Boolean>) -> Unit)

  fun mapForceOnlineMode(callback: (Result<Unit>) -> Unit)

  /**
   * The non-null Map result means an empty header set is replied as an empty map; the type rules
   * out a null success.
   */
  fun mapGetCustomHeaders(callback: (Result<Map<String, String>>) -> Unit)

  fun mapGetMetersPerPixelAtLatitude(latitude: Double, callback: (Result<Double>) -> Unit)

  fun mapGetStyle(callback: (Result<String?>) -> Unit)

  fun mapGetTelemetryEnabled(callback: (Result<Boolean>) -> Unit)

  fun mapGetVisibleRegion(callback: (Result<PgLatLngBounds>) -> Unit)

  fun mapInvalidateAmbientCache(callback: (Result<Unit>) -> Unit)

  fun mapMatchMapLanguageWithDeviceDefault(callback: (Result<Unit>) -> Unit)

  fun mapPause(callback: (Result<Unit>) -> Unit)

  fun mapQueryCameraPosition(callback: (Result<PgCameraPosition>) -> Unit)

  /**
   * layerIds cannot be null here, because a null in that slot fails the cast in setUp. An absent
   * set of ids has to arrive as an empty list. filter is the only optional argument.
   */
  fun mapQueryRenderedFeaturesAtPoint(x: Double, y: Double, layerIds: List<String>, filter: String?, callback: (Result<List<String>?>) -> Unit)

  fun mapQueryRenderedFeaturesInRect(left: Double, top: Double, right: Double, bottom: Double, layerIds: List<String>, filter: String?, callback: (Result<List<String>?>) -> Unit)

  fun mapQuerySourceFeatures(sourceId: String, sourceLayerId: String?, filter: String?, callback: (Result<List<String>?>) -> Unit)

  fun mapResume(callback: (Result<Unit>) -> Unit)

  /**
   * The bounds are positional in the order west, north, south, east, matching args[0] to args[3]
   * in setUp. All four are plain doubles, so a caller that swaps two of them swaps the edges
   * without any error.
   */
  fun mapSetCameraBounds(west: Double, north: Double, south: Double, east: Double, padding: Long, callback: (Result<Unit>) -> Unit)

  /**
   * headers and filter are both required. Their element types are not checked when decoded, so a
   * non-string value inside headers surfaces only where the implementation reads it.
   */
  fun mapSetCustomHeaders(headers: Map<String, String>, filter: List<String>, callback: (Result<Unit>) -> Unit)

  fun mapSetLayerFilter(id: String, filter: String, callback: (Result<Boolean>) -> Unit)

  fun mapSetMapLanguage(language: String, callback: (Result<Unit>) -> Unit)

  /**
   * fps arrives as a Long after conversion through Number. No range check happens before the
   * implementation sees it, so zero or negative values reach it as sent.
   */
  fun mapSetMaximumFps(fps: Long, callback: (Result<Unit>) -> Unit)

  fun mapSetTelemetryEnabled(enabled: Boolean, callback: (Result<Unit>) -> Unit)

  /**
   * width and height are optional and converted to Long independently, so one can be null while
   * the other is set. The result is raw image bytes or null.
   */
  fun mapTakeSnapshot(width: Long?, height: Long?, callback: (Result<ByteArray?>) -> Unit)

  fun mapToLatLng(x: Double, y: Double, callback: (Result<PgLatLng>) -> Unit)

  fun mapToScreenLocation(latitude: Double, longitude: Double, callback: (Result<PgScreenPoint>) -> Unit)

  /**
   * Both the argument and the result are primitive double arrays, not lists. The cast in setUp
   * needs the codec to have produced a DoubleArray.
   */
  fun mapToScreenLocationBatch(coordinates: DoubleArray, callback: (Result<DoubleArray?>) -> Unit)

  /**
   * The camera position result is nullable, and answer replies a null position as a success.
   */
  fun mapUpdate(options: PgMapOptions, callback: (Result<PgCameraPosition?>) -> Unit)

  fun mapUpdateContentInsets(insets: PgEdgeInsets, animated: Boolean, callback: (Result<Unit>) -> Unit)

  fun mapUpdateMyLocationTrackingMode(mode: PgMyLocationTrackingMode, callback: (Result<Unit>) -> Unit)

  /**
   * mapWaitForMap carries no arguments and no value. Its reply, sent when the callback runs, is
   * the only thing the Dart side receives.
   */
  fun mapWaitForMap(callback: (Result<Unit>) -> Unit)

  fun rasterLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, minzoom: Double?, maxzoom: Double?, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun sourceAddGeoJson(sourceId: String, geojson: String, callback: (Result<Unit>) -> Unit)

  /**
   * clusterId is a required integer widened to Long. The same applies to limit and offset in
   * sourceGetClusterLeaves below.
   */
  fun sourceGetClusterChildren(sourceId: String, clusterId: Long, callback: (Result<List<String>?>) -> Unit)

  fun sourceGetClusterExpansionZoom(sourceId: String, clusterId: Long, callback: (Result<Long?>) -> Unit)

  fun sourceGetClusterLeaves(sourceId: String, clusterId: Long, limit: Long, offset: Long, callback: (Result<List<String>?>) -> Unit)

  fun sourceGetFeatureState(sourceId: String, featureId: String, sourceLayer: String?, callback: (Result<String?>) -> Unit)

  /**
   * Unlike the get and set feature-state calls, featureId and stateKey may both be null here. Only
   * sourceId is required.
   */
  fun sourceRemoveFeatureState(sourceId: String, featureId: String?, stateKey: String?, sourceLayer: String?, callback: (Result<Unit>) -> Unit)

  fun sourceSetFeature(sourceId: String, geojsonFeature: String, callback: (Result<Unit>) -> Unit)

  fun sourceSetFeatureState(sourceId: String, featureId: String, state: Map<String, Any?>, sourceLayer: String?, callback: (Result<Unit>) -> Unit)

  fun sourceSetGeoJson(sourceId: String, geojson: String, callback: (Result<Unit>) -> Unit)

  /**
   * bytes and length are separate arguments, and length is not compared with bytes.size before
   * this call. sdf is required while pixelRatio is optional.
   */
  fun styleAddImage(name: String, bytes: ByteArray, length: Long, sdf: Boolean, pixelRatio: Double?, callback: (Result<Unit>) -> Unit)

  fun styleAddImageSource(imageSourceId: String, bytes: ByteArray, length: Long, coordinates: PgLatLngQuad, callback: (Result<Unit>) -> Unit)

  fun styleAddLayer(imageLayerId: String, imageSourceId: String, minzoom: Double?, maxzoom: Double?, callback: (Result<Unit>) -> Unit)

  /**
   * styleAddLayerBelow requires a belowLayerId, while styleAddLayer takes none. Both take the
   * image source id and optional zoom bounds.
   */
  fun styleAddLayerBelow(imageLayerId: String, imageSourceId: String, belowLayerId: String, minzoom: Double?, maxzoom: Double?, callback: (Result<Unit>) -> Unit)

  fun styleAddSource(sourceId: String, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun styleGetFilter(layerId: String, callback: (Result<String?>) -> Unit)

  fun styleGetGlobalState(callback: (Result<String?>) -> Unit)

  fun styleGetLayerIds(callback: (Result<List<String>?>) -> Unit)

  fun styleGetLayerProperties(layerId: String, callback: (Result<String?>) -> Unit)

  fun styleGetSourceIds(callback: (Result<List<String>?>) -> Unit)

  fun styleGetSourceProperties(sourceId: String, callback: (Result<String?>) -> Unit)

  fun styleMoveLayer(layerId: String, belowLayerId: String?, callback: (Result<Unit>) -> Unit)

  fun styleRemoveLayer(layerId: String, callback: (Result<Unit>) -> Unit)

  fun styleRemoveSource(sourceId: String, callback: (Result<Unit>) -> Unit)

  fun styleSetFilter(layerId: String, filter: String?, callback: (Result<Unit>) -> Unit)

  fun styleSetGlobalStateProperty(name: String, value: String, callback: (Result<Unit>) -> Unit)

  fun styleSetLight(light: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  fun styleSetStyle(style: String, callback: (Result<Unit>) -> Unit)

  /**
   * Every argument except imageSourceId is nullable and decoded independently, so bytes, length
   * and coordinates can each be absent in one call.
   */
  fun styleUpdateImageSource(imageSourceId: String, bytes: ByteArray?, length: Long?, coordinates: PgLatLngQuad?, callback: (Result<Unit>) -> Unit)

  fun symbolLayerAdd(sourceId: String, layerId: String, belowLayerId: String?, sourceLayer: String?, minzoom: Double?, maxzoom: Double?, filter: String?, enableInteraction: Boolean, properties: Map<String, Any?>, callback: (Result<Unit>) -> Unit)

  /**
   * setUp wires each method to its own channel named after the method and the view's suffix;
   * a null api removes the handlers.
   */
  companion object {
    /** The codec used by MapLibreMapHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The codec is built on first use and then shared. Every channel of every view decodes with
      // this one instance, and so do the platform view factory's creation parameters.
      MessagesPigeonCodec()
    }

    /** Sets up an instance of `MapLibreMapHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: MapLibreMapHostApi?, messageChannelSuffix: String = "") {
      // A suffix of "7" yields ".7", giving channel names such as
      // dev.flutter.pigeon.maplibre_gl.MapLibreMapHostApi.cameraMove.7. An empty suffix adds
      // nothing, so no trailing dot appears. MapLibreMapFactory passes the view id, so each map
      // view gets its own set of channels and never receives another view's calls.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each method has its own run block so the local name channel can be reused. The blocks do
      // not depend on one another and run in the listed order.
      run {
        // Constructing the channel object only names a channel on the messenger. The handler call
        // below is what registers it. A later setUp under the same name replaces or removes that
        // handler.
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.backgroundLayerAdd$separatedMessageChannelSuffix", codec)
        // api is checked inside every block, so one setUp call either installs every handler or
        // clears every one. No call leaves some channels registered and others cleared.
        if (api != null) {
          // The handler runs once per incoming message and captures api. The api object stays
          // reachable from the messenger until setUp is called again for the same suffix.
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Arguments are read by position. A null, or a value of another type, in a non-null
            // slot throws here before the api is called, and this handler then sends no reply
            // itself.
            val layerIdArg = args[0] as String
            // The as String? cast accepts null, unlike the as String cast above, which throws on
            // it.
            val belowLayerIdArg = args[1] as String?
            val minzoomArg = args[2] as Double?
            val maxzoomArg = args[3] as Double?
            val propertiesArg = args[4] as Map<String, Any?>
            // The trailing lambda is the method's callback. It forwards whatever Result the
            // implementation produces to answer, which replies on this message's reply object
            // whenever the callback runs, even after the handler has returned.
            api.backgroundLayerAdd(layerIdArg, belowLayerIdArg, minzoomArg, maxzoomArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          // Clearing the handler under the same channel name undoes the registration above. setUp
          // with null clears only the handlers registered under this exact suffix string.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.cameraAnimate$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val cameraUpdateArg = args[0] as PgCameraUpdate
            // Integers are cast to Number and widened with toLong. A duration decoded as Int 500
            // and one decoded as Long 500 both reach the api as 500L. A null stays null through
            // the safe call.
            val durationArg = (args[1] as Number?)?.toLong()
            api.cameraAnimate(cameraUpdateArg, durationArg) { result: Result<Boolean?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.cameraEase$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val cameraUpdateArg = args[0] as PgCameraUpdate
            val durationArg = (args[1] as Number?)?.toLong()
            // interpolation may be null and is passed through without a default being filled in.
            val interpolationArg = args[2] as PgCameraAnimationInterpolation?
            api.cameraEase(cameraUpdateArg, durationArg, interpolationArg) { result: Result<Boolean> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.cameraMove$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val cameraUpdateArg = args[0] as PgCameraUpdate
            // The camera update is the whole payload. The nullable Boolean result goes straight to
            // answer.
            api.cameraMove(cameraUpdateArg) { result: Result<Boolean?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.circleLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // There are nine arguments, at indices 0 to 8. enableInteraction at index 7 is cast as
            // a non-null Boolean, so a null there throws rather than defaulting to false.
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            val minzoomArg = args[4] as Double?
            val maxzoomArg = args[5] as Double?
            val filterArg = args[6] as String?
            val enableInteractionArg = args[7] as Boolean
            // The Map cast checks only that the value is a Map. Key and value types are erased at
            // runtime, so a non-string key is not caught here.
            val propertiesArg = args[8] as Map<String, Any?>
            api.circleLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, sourceLayerArg, minzoomArg, maxzoomArg, filterArg, enableInteractionArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.colorReliefLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // There are six arguments. With no sourceLayer, filter or interaction flag, minzoom
            // and maxzoom sit at indices 3 and 4 and properties at index 5.
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val minzoomArg = args[3] as Double?
            val maxzoomArg = args[4] as Double?
            val propertiesArg = args[5] as Map<String, Any?>
            api.colorReliefLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, minzoomArg, maxzoomArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.fillExtrusionLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The layout is the same as circleLayerAdd; only the channel name and the api method
            // differ. A change to the layer-add layout must therefore be made in each block
            // separately.
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            val minzoomArg = args[4] as Double?
            val maxzoomArg = args[5] as Double?
            val filterArg = args[6] as String?
            val enableInteractionArg = args[7] as Boolean
            val propertiesArg = args[8] as Map<String, Any?>
            api.fillExtrusionLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, sourceLayerArg, minzoomArg, maxzoomArg, filterArg, enableInteractionArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.fillLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // sourceLayer at index 3 and filter at index 6 are optional strings. The filter is
            // passed on as text and not parsed here.
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            val minzoomArg = args[4] as Double?
            val maxzoomArg = args[5] as Double?
            val filterArg = args[6] as String?
            val enableInteractionArg = args[7] as Boolean
            val propertiesArg = args[8] as Map<String, Any?>
            api.fillLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, sourceLayerArg, minzoomArg, maxzoomArg, filterArg, enableInteractionArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.heatmapLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            val minzoomArg = args[4] as Double?
            val maxzoomArg = args[5] as Double?
            val filterArg = args[6] as String?
            val propertiesArg = args[7] as Map<String, Any?>
            // properties is read from index 7, because this call has no enableInteraction flag.
            api.heatmapLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, sourceLayerArg, minzoomArg, maxzoomArg, filterArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.hillshadeLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Like colorReliefLayerAdd, this block reads six arguments with no sourceLayer or
            // filter.
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val minzoomArg = args[3] as Double?
            val maxzoomArg = args[4] as Double?
            val propertiesArg = args[5] as Map<String, Any?>
            api.hillshadeLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, minzoomArg, maxzoomArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.layerGetVisibility$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The single layer id is the whole payload. The reply carries the nullable Boolean
            // produced by the api.
            val layerIdArg = args[0] as String
            api.layerGetVisibility(layerIdArg) { result: Result<Boolean?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.layerSetProperties$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val layerIdArg = args[0] as String
            // properties is decoded as an untyped map and handed over as is. An empty map reaches
            // the api unchanged.
            val propertiesArg = args[1] as Map<String, Any?>
            api.layerSetProperties(layerIdArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.layerSetVisibility$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val layerIdArg = args[0] as String
            // visible is a non-null Boolean, so there is no third state; a null in that slot
            // throws.
            val visibleArg = args[1] as Boolean
            api.layerSetVisibility(layerIdArg, visibleArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.layerSetVisibilityBatch$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The List cast is unchecked, like the Map casts. Element types are not verified, so a
            // non-string entry surfaces only where the implementation reads it.
            val layerIdsArg = args[0] as List<String>
            val visibleArg = args[1] as Boolean
            api.layerSetVisibilityBatch(layerIdsArg, visibleArg) { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.layerSetZoomRange$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val layerIdArg = args[0] as String
            // minzoom and maxzoom are cast straight to Double with no Number conversion, so each
            // must arrive as a floating-point value. No ordering between them is checked here.
            val minzoomArg = args[1] as Double
            val maxzoomArg = args[2] as Double
            api.layerSetZoomRange(layerIdArg, minzoomArg, maxzoomArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Line layers use the nine-argument layout shared with circle, fill, fill-extrusion and
        // symbol layers.
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.lineLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            val minzoomArg = args[4] as Double?
            val maxzoomArg = args[5] as Double?
            val filterArg = args[6] as String?
            val enableInteractionArg = args[7] as Boolean
            val propertiesArg = args[8] as Map<String, Any?>
            api.lineLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, sourceLayerArg, minzoomArg, maxzoomArg, filterArg, enableInteractionArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.locationComponentGetLastLocation$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // No-argument methods ignore the message with _, so the payload is never read and cannot
          // fail a cast.
          channel.setMessageHandler { _, reply ->
            api.locationComponentGetLastLocation() { result: Result<PgLatLng?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.locationComponentSetManualLocation$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The manual location update arrives as one codec-decoded object, so all of its fields
            // travel in a single argument.
            val updateArg = args[0] as PgManualLocationUpdate
            api.locationComponentSetManualLocation(updateArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.locationComponentSetTrackingCameraOptions$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val tiltArg = args[0] as Double
            // tilt must be a Double. duration goes through the nullable Number path, so 800
            // arrives as 800L and null stays null.
            val durationArg = (args[1] as Number?)?.toLong()
            api.locationComponentSetTrackingCameraOptions(tiltArg, durationArg) { result: Result<Boolean?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapClearAmbientCache$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // As with the other no-argument handlers, the reply depends only on when and how the api
          // invokes its callback.
          channel.setMessageHandler { _, reply ->
            api.mapClearAmbientCache() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapEditGeoJsonSource$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val idArg = args[0] as String
            // data is GeoJSON text and is not parsed in this layer. Malformed input is reported
            // only through a failure Result from the api.
            val dataArg = args[1] as String
            api.mapEditGeoJsonSource(idArg, dataArg) { result: Result<Boolean> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapEditGeoJsonUrl$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val idArg = args[0] as String
            // url is passed as a plain string, and nothing here checks its form.
            val urlArg = args[1] as String
            api.mapEditGeoJsonUrl(idArg, urlArg) { result: Result<Boolean> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapForceOnlineMode$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.mapForceOnlineMode() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapGetCustomHeaders$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The non-null header map is handed to answer and then to wrapResult unchanged.
          channel.setMessageHandler { _, reply ->
            api.mapGetCustomHeaders() { result: Result<Map<String, String>> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapGetMetersPerPixelAtLatitude$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // latitude must arrive as a Double. The non-null Double result is replied directly.
            val latitudeArg = args[0] as Double
            api.mapGetMetersPerPixelAtLatitude(latitudeArg) { result: Result<Double> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapGetStyle$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // A null style is a successful reply, not an error.
          channel.setMessageHandler { _, reply ->
            api.mapGetStyle() { result: Result<String?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapGetTelemetryEnabled$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.mapGetTelemetryEnabled() { result: Result<Boolean> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapGetVisibleRegion$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The bounds result is non-null, so an implementation that cannot compute a region must
          // report a failure.
          channel.setMessageHandler { _, reply ->
            api.mapGetVisibleRegion() { result: Result<PgLatLngBounds> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapInvalidateAmbientCache$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.mapInvalidateAmbientCache() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapMatchMapLanguageWithDeviceDefault$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.mapMatchMapLanguageWithDeviceDefault() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapPause$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // mapPause and mapResume each use their own channel. Nothing here orders them, so any
          // pairing between them is left to the caller and the implementation.
          channel.setMessageHandler { _, reply ->
            api.mapPause() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapQueryCameraPosition$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.mapQueryCameraPosition() { result: Result<PgCameraPosition> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapQueryRenderedFeaturesAtPoint$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // x and y are screen coordinates as Doubles. layerIds is required but may be empty.
            // filter is the only nullable argument.
            val xArg = args[0] as Double
            val yArg = args[1] as Double
            val layerIdsArg = args[2] as List<String>
            val filterArg = args[3] as String?
            api.mapQueryRenderedFeaturesAtPoint(xArg, yArg, layerIdsArg, filterArg) { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapQueryRenderedFeaturesInRect$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The rectangle arrives as four separate Doubles in the order left, top, right,
            // bottom. No check here ensures that left is less than right or top less than bottom.
            val leftArg = args[0] as Double
            val topArg = args[1] as Double
            val rightArg = args[2] as Double
            val bottomArg = args[3] as Double
            val layerIdsArg = args[4] as List<String>
            val filterArg = args[5] as String?
            api.mapQueryRenderedFeaturesInRect(leftArg, topArg, rightArg, bottomArg, layerIdsArg, filterArg) { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapQuerySourceFeatures$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // sourceLayerId and filter are both optional, so a query may name only the source.
            val sourceLayerIdArg = args[1] as String?
            val filterArg = args[2] as String?
            api.mapQuerySourceFeatures(sourceIdArg, sourceLayerIdArg, filterArg) { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapResume$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.mapResume() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapSetCameraBounds$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val westArg = args[0] as Double
            val northArg = args[1] as Double
            val southArg = args[2] as Double
            val eastArg = args[3] as Double
            // padding is an integer widened through Number to Long, while the four edges are
            // Doubles. For example, west -10.0, north 60.0, south 35.0, east 30.0 and padding 16
            // arrive as args[0] to args[4] in exactly that order, and padding becomes 16L.
            val paddingArg = (args[4] as Number).toLong()
            api.mapSetCameraBounds(westArg, northArg, southArg, eastArg, paddingArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapSetCustomHeaders$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Both the headers map and the filter list are unchecked generic casts; only their
            // outer types are verified.
            val headersArg = args[0] as Map<String, String>
            val filterArg = args[1] as List<String>
            api.mapSetCustomHeaders(headersArg, filterArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapSetLayerFilter$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val idArg = args[0] as String
            val filterArg = args[1] as String
            // Unlike styleSetFilter, this filter is a required String, and the reply is a non-null
            // Boolean.
            api.mapSetLayerFilter(idArg, filterArg) { result: Result<Boolean> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapSetMapLanguage$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // language is a single required string, passed through unchanged.
            val languageArg = args[0] as String
            api.mapSetMapLanguage(languageArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapSetMaximumFps$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // fps is a required integer. For example, 30 decoded as Int becomes 30L before the
            // call.
            val fpsArg = (args[0] as Number).toLong()
            api.mapSetMaximumFps(fpsArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapSetTelemetryEnabled$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // enabled is a required Boolean. The matching getter, mapGetTelemetryEnabled, has its
            // own channel.
            val enabledArg = args[0] as Boolean
            api.mapSetTelemetryEnabled(enabledArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapTakeSnapshot$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // width and height are converted independently. A null width with a height of 400
            // reaches the api as null and 400L.
            val widthArg = (args[0] as Number?)?.toLong()
            val heightArg = (args[1] as Number?)?.toLong()
            api.mapTakeSnapshot(widthArg, heightArg) { result: Result<ByteArray?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapToLatLng$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // This converts a screen point to a geographic position. x and y must be Doubles, and
            // the PgLatLng result is non-null.
            val xArg = args[0] as Double
            val yArg = args[1] as Double
            api.mapToLatLng(xArg, yArg) { result: Result<PgLatLng> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapToScreenLocation$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // latitude comes first and longitude second. Swapping them in the sender would not
            // fail any cast.
            val latitudeArg = args[0] as Double
            val longitudeArg = args[1] as Double
            api.mapToScreenLocation(latitudeArg, longitudeArg) { result: Result<PgScreenPoint> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapToScreenLocationBatch$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // This requires a primitive DoubleArray. A value decoded as a List instead would fail
            // this cast.
            val coordinatesArg = args[0] as DoubleArray
            api.mapToScreenLocationBatch(coordinatesArg) { result: Result<DoubleArray?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapUpdate$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // All view options travel in one decoded PgMapOptions object. The reply may be a
            // camera position or null.
            val optionsArg = args[0] as PgMapOptions
            api.mapUpdate(optionsArg) { result: Result<PgCameraPosition?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapUpdateContentInsets$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val insetsArg = args[0] as PgEdgeInsets
            // animated is required, so the sender must state whether the inset change is animated.
            val animatedArg = args[1] as Boolean
            api.mapUpdateContentInsets(insetsArg, animatedArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapUpdateMyLocationTrackingMode$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The tracking mode is one decoded value. Changes to tracking on the map are reported
            // back separately through the Flutter API's onCameraTrackingChanged.
            val modeArg = args[0] as PgMyLocationTrackingMode
            api.mapUpdateMyLocationTrackingMode(modeArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.mapWaitForMap$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The handler returns at once. The reply is sent only when the api calls back, so the
          // Dart caller's wait lasts until then.
          channel.setMessageHandler { _, reply ->
            api.mapWaitForMap() { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.rasterLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // Raster layers use the same six-argument layout as hillshade and colorRelief layers.
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val minzoomArg = args[3] as Double?
            val maxzoomArg = args[4] as Double?
            val propertiesArg = args[5] as Map<String, Any?>
            api.rasterLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, minzoomArg, maxzoomArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceAddGeoJson$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // geojson is required text. sourceSetGeoJson below takes the same two arguments on its
            // own channel.
            val geojsonArg = args[1] as String
            api.sourceAddGeoJson(sourceIdArg, geojsonArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceGetClusterChildren$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // clusterId is required and widened through Number to Long, so an Int id such as 12
            // arrives as 12L.
            val clusterIdArg = (args[1] as Number).toLong()
            api.sourceGetClusterChildren(sourceIdArg, clusterIdArg) { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceGetClusterExpansionZoom$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // The expansion zoom result is a nullable Long, and a null is replied as a success.
            val clusterIdArg = (args[1] as Number).toLong()
            api.sourceGetClusterExpansionZoom(sourceIdArg, clusterIdArg) { result: Result<Long?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceGetClusterLeaves$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            val clusterIdArg = (args[1] as Number).toLong()
            // limit and offset are required integers widened to Long; for example, 10 and 20
            // arrive as 10L and 20L. No range check precedes the call.
            val limitArg = (args[2] as Number).toLong()
            val offsetArg = (args[3] as Number).toLong()
            api.sourceGetClusterLeaves(sourceIdArg, clusterIdArg, limitArg, offsetArg) { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceGetFeatureState$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // featureId is a required String here, so a numeric feature id must arrive as text.
            val featureIdArg = args[1] as String
            val sourceLayerArg = args[2] as String?
            api.sourceGetFeatureState(sourceIdArg, featureIdArg, sourceLayerArg) { result: Result<String?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceRemoveFeatureState$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // featureId, stateKey and sourceLayer are all nullable, so a call may carry only the
            // source id.
            val featureIdArg = args[1] as String?
            val stateKeyArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            api.sourceRemoveFeatureState(sourceIdArg, featureIdArg, stateKeyArg, sourceLayerArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceSetFeature$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // The feature is one GeoJSON string and is passed through without parsing.
            val geojsonFeatureArg = args[1] as String
            api.sourceSetFeature(sourceIdArg, geojsonFeatureArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceSetFeatureState$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            val featureIdArg = args[1] as String
            // state is an unchecked Map like properties elsewhere. Its values are whatever the
            // codec decoded.
            val stateArg = args[2] as Map<String, Any?>
            val sourceLayerArg = args[3] as String?
            api.sourceSetFeatureState(sourceIdArg, featureIdArg, stateArg, sourceLayerArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.sourceSetGeoJson$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            val geojsonArg = args[1] as String
            api.sourceSetGeoJson(sourceIdArg, geojsonArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleAddImage$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val nameArg = args[0] as String
            val bytesArg = args[1] as ByteArray
            // The image arrives as raw bytes plus a separate length that is widened to Long. The
            // two are not compared here, and pixelRatio is the only optional value.
            val lengthArg = (args[2] as Number).toLong()
            val sdfArg = args[3] as Boolean
            val pixelRatioArg = args[4] as Double?
            api.styleAddImage(nameArg, bytesArg, lengthArg, sdfArg, pixelRatioArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleAddImageSource$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val imageSourceIdArg = args[0] as String
            val bytesArg = args[1] as ByteArray
            // length is required here, unlike in styleUpdateImageSource, and coordinates must be a
            // non-null PgLatLngQuad.
            val lengthArg = (args[2] as Number).toLong()
            val coordinatesArg = args[3] as PgLatLngQuad
            api.styleAddImageSource(imageSourceIdArg, bytesArg, lengthArg, coordinatesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleAddLayer$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val imageLayerIdArg = args[0] as String
            val imageSourceIdArg = args[1] as String
            // minzoom and maxzoom are optional Doubles. No below-layer id exists in this call.
            val minzoomArg = args[2] as Double?
            val maxzoomArg = args[3] as Double?
            api.styleAddLayer(imageLayerIdArg, imageSourceIdArg, minzoomArg, maxzoomArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleAddLayerBelow$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val imageLayerIdArg = args[0] as String
            val imageSourceIdArg = args[1] as String
            // belowLayerId is cast as a non-null String, so a null in that slot throws before the
            // api is reached.
            val belowLayerIdArg = args[2] as String
            val minzoomArg = args[3] as Double?
            val maxzoomArg = args[4] as Double?
            api.styleAddLayerBelow(imageLayerIdArg, imageSourceIdArg, belowLayerIdArg, minzoomArg, maxzoomArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleAddSource$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            // The source is described entirely by the properties map, which is passed on
            // unchecked.
            val propertiesArg = args[1] as Map<String, Any?>
            api.styleAddSource(sourceIdArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleGetFilter$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The filter result is nullable, so a layer without a filter can be answered with a
            // null success.
            val layerIdArg = args[0] as String
            api.styleGetFilter(layerIdArg) { result: Result<String?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleGetGlobalState$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The global state comes back as a nullable String rather than as a decoded map.
          channel.setMessageHandler { _, reply ->
            api.styleGetGlobalState() { result: Result<String?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleGetLayerIds$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.styleGetLayerIds() { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleGetLayerProperties$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Layer properties come back as a nullable String, not as a decoded map.
            val layerIdArg = args[0] as String
            api.styleGetLayerProperties(layerIdArg) { result: Result<String?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleGetSourceIds$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The list of source ids is nullable, like the layer id list.
          channel.setMessageHandler { _, reply ->
            api.styleGetSourceIds() { result: Result<List<String>?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleGetSourceProperties$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Source properties are returned as a nullable String, in the same way as layer
            // properties.
            val sourceIdArg = args[0] as String
            api.styleGetSourceProperties(sourceIdArg) { result: Result<String?> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleMoveLayer$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val layerIdArg = args[0] as String
            // belowLayerId may be null. What a null means is decided by the api implementation.
            val belowLayerIdArg = args[1] as String?
            api.styleMoveLayer(layerIdArg, belowLayerIdArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleRemoveLayer$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Only the layer id is sent. Whether removing an unknown id fails is decided by the
            // api's Result.
            val layerIdArg = args[0] as String
            api.styleRemoveLayer(layerIdArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleRemoveSource$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The handler for removing a source mirrors the one for removing a layer: one id and a
            // Unit reply.
            val sourceIdArg = args[0] as String
            api.styleRemoveSource(sourceIdArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleSetFilter$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val layerIdArg = args[0] as String
            // filter may be null here, unlike mapSetLayerFilter, where it is required.
            val filterArg = args[1] as String?
            api.styleSetFilter(layerIdArg, filterArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleSetGlobalStateProperty$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val nameArg = args[0] as String
            // value is a String, so any structured value must already be encoded as text by the
            // sender.
            val valueArg = args[1] as String
            api.styleSetGlobalStateProperty(nameArg, valueArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleSetLight$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // light is an unchecked map handed over as is.
            val lightArg = args[0] as Map<String, Any?>
            api.styleSetLight(lightArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleSetStyle$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // style is a single String, and this layer does not decide what form it takes.
            val styleArg = args[0] as String
            api.styleSetStyle(styleArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.styleUpdateImageSource$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val imageSourceIdArg = args[0] as String
            // bytes, length and coordinates are each decoded as optional. length takes the
            // nullable Number path, so null stays null and 1024 becomes 1024L.
            val bytesArg = args[1] as ByteArray?
            val lengthArg = (args[2] as Number?)?.toLong()
            val coordinatesArg = args[3] as PgLatLngQuad?
            api.styleUpdateImageSource(imageSourceIdArg, bytesArg, lengthArg, coordinatesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "$CHANNEL_PREFIX.symbolLayerAdd$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val sourceIdArg = args[0] as String
            val layerIdArg = args[1] as String
            val belowLayerIdArg = args[2] as String?
            val sourceLayerArg = args[3] as String?
            val minzoomArg = args[4] as Double?
            val maxzoomArg = args[5] as Double?
            val filterArg = args[6] as String?
            val enableInteractionArg = args[7] as Boolean
            // Symbol layers use the same nine-argument layout as circle, fill, fill-extrusion and
            // line layers, with properties at index 8.
            val propertiesArg = args[8] as Map<String, Any?>
            api.symbolLayerAdd(sourceIdArg, layerIdArg, belowLayerIdArg, sourceLayerArg, minzoomArg, maxzoomArg, filterArg, enableInteractionArg, propertiesArg) { result: Result<Unit> -> answer(reply, result) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }

    /** Channel names: this prefix, the method, then the view's suffix. */
    const val CHANNEL_PREFIX = "dev.flutter.pigeon.maplibre_gl.MapLibreMapHostApi"

    /** Answers a call: a failure as code, message and details, a success as a one-element list. */
    private fun answer(reply: BasicMessageChannel.Reply<Any?>, result: Result<*>) {
      // The error is checked first because getOrNull returns null both for a failure and for a
      // success whose value is null. Testing the exception keeps a null Boolean? result from being
      // treated as an error.
      val error = result.exceptionOrNull()
      if (error != null) {
        // The exception goes to wrapError, which decides how its fields are encoded. Nothing is
        // rethrown, so a failing api call still produces a reply.
        reply.reply(MessagesPigeonUtils.wrapError(error))
      } else {
        // Reaching this line means success, so a null data value is a real null result.
        val data = result.getOrNull()
        // A Unit success is replaced by null, so void methods reply with null instead of asking
        // the codec to encode Unit. Other values, including nulls, go through unchanged.
        reply.reply(MessagesPigeonUtils.wrapResult(if (data == Unit) null else data))
      }
    }
  }
}
