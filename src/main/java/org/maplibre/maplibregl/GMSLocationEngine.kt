/*
 * Adapts the map SDK's LocationEngine interface to Play services' fused location provider by
 * turning each SDK call into the matching FusedLocationProviderClient call. Callback requests go
 * through a map from each SDK callback to one fused LocationCallback. That fused callback is
 * created on the first request and reused after it, so removeLocationUpdates can find the same
 * object and unregister it. PendingIntent requests skip the map and go straight to the client.
 * Both request paths build their fused LocationRequest through the companion's toRequest.
 */
package org.maplibre.maplibregl

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.maplibre.android.location.engine.LocationEngine
import org.maplibre.android.location.engine.LocationEngineCallback
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.location.engine.LocationEngineResult

/** The map's platform location source over Play services' fused location provider. */
@SuppressLint("MissingPermission")
class GMSLocationEngine(context: Context) : LocationEngine {
  /**
   * Created once from the given context; every engine method goes through this one client.
   */
  private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

  /** The fused-provider callback standing for each SDK callback, so updates can be removed. */
  private val listeners = HashMap<LocationEngineCallback<LocationEngineResult>, LocationCallback>()

  override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
    // A failing task reaches the callback's onFailure; a successful one is wrapped in a
    // LocationEngineResult.
    client.lastLocation
      .addOnSuccessListener { callback.onSuccess(LocationEngineResult.create(it)) }
      .addOnFailureListener { callback.onFailure(it) }
  }

  override fun requestLocationUpdates(
    request: LocationEngineRequest, callback: LocationEngineCallback<LocationEngineResult>, looper: Looper?,
  ) {
    // getOrPut hands back the fused callback already made for this SDK callback, so a repeated
    // request reuses the registration that removeLocationUpdates can reach.
    val listener = listeners.getOrPut(callback) {
      object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
          // The whole batch of locations in the fused result is passed on, not only the latest.
          callback.onSuccess(LocationEngineResult.create(result.locations))
        }
      }
    }
    // A null looper falls back to the main looper, so updates then arrive on the main thread.
    client.requestLocationUpdates(toRequest(request), listener, looper ?: Looper.getMainLooper())
      .addOnFailureListener { callback.onFailure(it) }
  }

  override fun requestLocationUpdates(request: LocationEngineRequest, pendingIntent: PendingIntent) {
    client.requestLocationUpdates(toRequest(request), pendingIntent)
  }

  override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {
    // Removing the entry first means an unknown or already removed callback does nothing.
    listeners.remove(callback)?.let { client.removeLocationUpdates(it) }
  }

  override fun removeLocationUpdates(pendingIntent: PendingIntent) {
    client.removeLocationUpdates(pendingIntent)
  }

  companion object {
    /** The SDK's request as a fused-provider request; the SDK's priorities 0..3 in order. */
    @JvmStatic
    fun toRequest(request: LocationEngineRequest): LocationRequest {
      // Any priority value other than the three listed becomes PRIORITY_PASSIVE.
      val priority = when (request.priority) {
        LocationEngineRequest.PRIORITY_HIGH_ACCURACY -> Priority.PRIORITY_HIGH_ACCURACY
        LocationEngineRequest.PRIORITY_BALANCED_POWER_ACCURACY -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
        LocationEngineRequest.PRIORITY_LOW_POWER -> Priority.PRIORITY_LOW_POWER
        else -> Priority.PRIORITY_PASSIVE
      }
      // The SDK interval becomes the fused interval; displacement, fastest interval and max wait
      // map to their fused counterparts one by one.
      return LocationRequest.Builder(priority, request.interval)
        .setMinUpdateDistanceMeters(request.displacement)
        .setMinUpdateIntervalMillis(request.fastestInterval)
        .setMaxUpdateDelayMillis(request.maxWaitTime)
        .build()
    }
  }
}
