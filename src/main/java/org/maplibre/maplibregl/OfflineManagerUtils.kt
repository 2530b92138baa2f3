/*
 * Answers the offline method channel by getting the OfflineManager on each call and routing by
 * method name. Calls about an existing region first list every region and then search that list by
 * id, so a missing id is reported here rather than by the SDK. Results from SDK callbacks are
 * mostly posted to the main-thread handler as runnables that carry the reply. The public static
 * methods below each finish one kind of request and answer it. A download answers only when it
 * completes or fails, and sends progress through OfflineDownloadEvents in the meantime.
 */
package org.maplibre.maplibregl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionDefinition
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Offline regions over the SDK's OfflineManager, for the plugin's offline channel: download with
 * progress events, list, one region, its status, metadata, delete, merge and the tile limit.
 * The SDK answers off the calls; each answer is handed on through a runnable on the main thread.
 */
object OfflineManagerUtils {
  /** The channel the Dart side calls for offline regions (not tied to a map view). */
  const val CHANNEL = "org.maplibre.maplibregl/offline"

  /**
   * Shared by the metadata encoding in handle and by the bounds tree in regionJson.
   */
  private val gson = Gson()
  /**
   * Bound to the main looper, so every post here runs on the main thread, whatever thread the SDK
   * callback came from.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Receives the region a call is about, once it is found. */
  fun interface RegionCallback {
    fun onRegion(region: OfflineRegion)
  }

  /** Serves the offline channel on [messenger]. */
  @JvmStatic
  fun register(context: Context, messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result -> handle(context, messenger, call, result) }
  }

  private fun handle(context: Context, messenger: BinaryMessenger, call: MethodCall, result: MethodChannel.Result) {
    // Makes sure the MapLibre instance exists before OfflineManager is used; this runs on every
    // call, not just the first.
    MapLibre.getInstance(context)
    val manager = OfflineManager.getInstance(context)
    when (call.method) {
      "setOfflineTileCountLimit" -> {
        // A missing limit throws at !!, and any number is narrowed to Long, so 6000.0 becomes
        // 6000.
        manager.setOfflineMapboxTileCountLimit(call.argument<Number>("limit")!!.toLong())
        result.success(null)
      }
      "downloadOfflineRegion" -> {
        // An empty channelName gives event channels with no suffix.
        val events = OfflineDownloadEvents(messenger, call.argument<String>("channelName")!!)
        // Parsing happens before posting, so a malformed definition throws here and no region is
        // created.
        val definition = definition(call.argument<Map<String, Any?>>("definition")!!, context)
        val metadata = gson.toJson(call.argument<Map<String, Any?>>("metadata") ?: emptyMap<String, Any?>())
        // No answer is given here; the reply object travels with the runnable and is answered only
        // later.
        main.post(OfflineDownloadRunnable(result, context, definition, metadata, events, 0))
      }
      "getListOfRegions" -> list(manager, result) { main.post(OfflineRegionRunnable(result, it, 0)) }
      "mergeOfflineRegions" -> manager.mergeOfflineRegions(call.argument<String>("path")!!,
        object : OfflineManager.MergeOfflineRegionsCallback {
          override fun onMerge(offlineRegions: Array<OfflineRegion>?) {
            // A null merge result becomes an empty array, so a runnable is still posted.
            main.post(OfflineRegionRunnable(result, offlineRegions ?: emptyArray(), 1))
          }
          override fun onError(error: String) = result.error("mergeOfflineRegions", error, null)
        })
      "getOfflineRegion" -> {
        val id = call.argument<Number>("id")!!.toLong()
        list(manager, result) { regions ->
          main.post(OfflineRegionCallbackRunnable(regions, id, RegionCallback { result.success(regionJson(it)) }, result))
        }
      }
      "updateOfflineRegionMetadata" -> {
        val id = call.argument<Number>("id")!!.toLong()
        val metadata = gson.toJson(call.argument<Map<String, Any?>>("metadata") ?: emptyMap<String, Any?>())
        list(manager, result) { main.post(OfflineRegionCallbackRunnable(result, it, id, metadata)) }
      }
      "deleteOfflineRegion" -> {
        val id = call.argument<Number>("id")!!.toLong()
        list(manager, result) { main.post(OfflineRegionCountRunnable(result, it, id)) }
      }
      "getOfflineRegionStatus" -> {
        val id = call.argument<Number>("id")!!.toLong()
        list(manager, result) { main.post(OfflineRegionCountRunnable(it, id, result)) }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * This is the shared lookup step. A null array from the SDK becomes empty, so `then` always
   * receives an array and a search by id simply finds nothing. A listing error answers with the
   * code listOfflineRegions, and `then` is never called.
   */
  private fun list(manager: OfflineManager, result: MethodChannel.Result, then: (Array<OfflineRegion>) -> Unit) =
    manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
      override fun onList(offlineRegions: Array<OfflineRegion>?) = then(offlineRegions ?: emptyArray())
      override fun onError(error: String) = result.error("listOfflineRegions", error, null)
    })

  /** A tile pyramid: style URL, bounds as [[south, west], [north, east]], zoom range. */
  @JvmStatic
  fun definition(map: Map<String, Any?>, context: Context): OfflineRegionDefinition {
    // Each corner becomes a list of two Doubles; for example, [[10, 20], [30, 40]] means south 10,
    // west 20, north 30 and east 40.
    val bounds = (map["bounds"] as List<*>).map { corner -> (corner as List<*>).map { (it as Number).toDouble() } }
    // LatLngBounds.from takes north, east, south and west in that order, so the second corner is
    // read first. The pixel ratio comes from the screen density, and includeIdeographs defaults to
    // false when absent.
    return OfflineTilePyramidRegionDefinition(
      map["mapStyleUrl"] as String,
      LatLngBounds.from(bounds[1][0], bounds[1][1], bounds[0][0], bounds[0][1]),
      (map["minZoom"] as Number).toDouble(),
      (map["maxZoom"] as Number).toDouble(),
      context.resources.displayMetrics.density,
      map["includeIdeographs"] as Boolean? ?: false,
    )
  }

  /** A region as the Dart side reads it: id, definition and metadata. */
  @JvmStatic
  fun regionJson(region: OfflineRegion): String = JsonObject().apply {
    // The id is always present. Only a tile pyramid definition adds a definition object, and other
    // kinds leave it out; null bounds inside it become a JSON null.
    addProperty("id", region.id)
    (region.definition as? OfflineTilePyramidRegionDefinition)?.let { definition ->
      add("definition", JsonObject().apply {
        addProperty("mapStyleUrl", definition.styleURL)
        add("bounds", gson.toJsonTree(definition.bounds?.let {
          listOf(listOf(it.latitudeSouth, it.longitudeWest), listOf(it.latitudeNorth, it.longitudeEast))
        }))
        addProperty("minZoom", definition.minZoom)
        addProperty("maxZoom", definition.maxZoom)
        addProperty("includeIdeographs", definition.includeIdeographs)
      })
    }
    // Metadata is stored as the UTF-8 bytes of the JSON built from the call's map, and
    // String(bytes) decodes it as UTF-8. An empty byte array is read as {}, so the parser always
    // receives JSON text.
    add("metadata", com.google.gson.JsonParser.parseString(String(region.metadata).ifEmpty { "{}" }))
  }.toString()

  // Download: create the region, report its start, follow its progress to the end or an error.

  @JvmStatic
  fun downloadRegion(
    result: MethodChannel.Result, context: Context, definition: OfflineRegionDefinition, metadata: String,
    events: OfflineDownloadEvents,
  ) {
    OfflineManager.getInstance(context).createOfflineRegion(definition, metadata.toByteArray(),
      object : OfflineManager.CreateOfflineRegionCallback {
        override fun onCreate(offlineRegion: OfflineRegion) {
          main.post(OfflineDownloadRunnable(result, context, definition, metadata, events, 1))
          offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
              val required = status.requiredResourceCount
              // Progress is a percentage of resources: 50 done out of 200 gives 25.0, and 0
              // required gives 0.0 instead of dividing by zero.
              events.onProgress(if (required > 0) 100.0 * status.completedResourceCount / required else 0.0)
              // Teardown comes before the reply: the download is stopped and the observer removed
              // so that no later status change reaches this code, since a Flutter reply may be
              // given only once.
              if (status.isComplete) {
                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                offlineRegion.setObserver(null)
                events.onSuccess()
                result.success(regionJson(offlineRegion))
              }
            }

            override fun onError(error: OfflineRegionError) {
              // A lost connection is retried by the SDK; anything else ends the download.
              if (error.reason != OfflineRegionError.REASON_CONNECTION) fail()
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) = fail()

            // Stops the download and detaches the observer, then posts a runnable with the same
            // arguments as a creation failure; reaching the tile count limit also ends up here.
            private fun fail() {
              offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
              offlineRegion.setObserver(null)
              main.post(OfflineDownloadRunnable(result, context, definition, metadata, events, 2))
            }
          })
          // The download starts only after the observer is attached, so the first status changes
          // are seen.
          offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
        }

        // A creation failure posts the same runnable as fail(), carrying the reply.
        override fun onError(error: String) {
          main.post(OfflineDownloadRunnable(result, context, definition, metadata, events, 2))
        }
      })
  }

  /**
   * Only `events` is used; the other parameters match the parameter list of downloadRegion.
   */
  @JvmStatic
  fun onRegionCreated(
    result: MethodChannel.Result, context: Context, definition: OfflineRegionDefinition, metadata: String,
    events: OfflineDownloadEvents,
  ) = events.onStart()

  @JvmStatic
  fun onRegionError(
    result: MethodChannel.Result, context: Context, definition: OfflineRegionDefinition, metadata: String,
    events: OfflineDownloadEvents,
  ) {
    // The Dart side gets both an onError event and an error reply with the code mapDownloadError,
    // and both carry this fixed text.
    events.onError("The offline region could not be downloaded.")
    result.error("mapDownloadError", "The offline region could not be downloaded.", null)
  }

  // Answers about listed regions.

  /** The regions (listed or merged) as a JSON list. */
  @JvmStatic
  fun reportRegions(result: MethodChannel.Result, regions: Array<OfflineRegion>) =
    result.success("[" + regions.joinToString(",") { regionJson(it) } + "]")

  /**
   * Returns the first region with the given id. If there is none, it answers the error
   * DoesNotExist itself and returns null; for example, id 7 gives "There is no offline region with
   * id 7." Callers must then stop without answering again.
   */
  private fun find(regions: Array<OfflineRegion>, regionId: Long, result: MethodChannel.Result): OfflineRegion? =
    regions.firstOrNull { it.id == regionId }
      ?: null.also { result.error("DoesNotExist", "There is no offline region with id $regionId.", null) }

  @JvmStatic
  fun withRegion(regions: Array<OfflineRegion>, regionId: Long, callback: RegionCallback, result: MethodChannel.Result) {
    // When the id is missing, the callback never runs, and the error from find is the only answer.
    find(regions, regionId, result)?.let(callback::onRegion)
  }

  @JvmStatic
  fun updateMetadata(result: MethodChannel.Result, regions: Array<OfflineRegion>, regionId: Long, metadata: String) {
    val region = find(regions, regionId, result) ?: return
    region.updateMetadata(metadata.toByteArray(), object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
      override fun onUpdate(metadata: ByteArray) = result.success(regionJson(region))
      override fun onError(error: String) = result.error("updateMetadata", error, null)
    })
  }

  @JvmStatic
  fun deleteRegion(result: MethodChannel.Result, regions: Array<OfflineRegion>, regionId: Long) {
    val region = find(regions, regionId, result) ?: return
    region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
      override fun onDelete() = result.success(null)
      override fun onError(error: String) = result.error("deleteOfflineRegion", error, null)
    })
  }

  /** The region's download counts. */
  @JvmStatic
  fun reportStatus(result: MethodChannel.Result, regions: Array<OfflineRegion>, regionId: Long) {
    val region = find(regions, regionId, result) ?: return
    region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
      // A null status answers null; otherwise the answer is a map with the resource and tile
      // counts and the complete flag.
      override fun onStatus(status: OfflineRegionStatus?) = result.success(status?.let { mapOf(
        "completedResourceCount" to it.completedResourceCount,
        "requiredResourceCount" to it.requiredResourceCount,
        "completedTileCount" to it.completedTileCount,
        "complete" to it.isComplete,
      ) })
      override fun onError(error: String?) = result.error("getOfflineRegionStatus", error, null)
    })
  }
}
