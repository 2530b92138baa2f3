/*
 * Reads device location through the platform LocationManager in two modes. current suspends for a
 * single Location, and start streams Fix values about once a second to a callback until stop is
 * called. Both paths register through request, which uses the high-accuracy request on Android 12+
 * and the older GPS call otherwise, with delivery on the main thread. Only one continuous listener
 * is kept, in the listener field. current uses its own short-lived listener and leaves that field
 * alone. The staleness limit in current is 120 s expressed in nanoseconds.
 */
package my.jalvotix.drive_earn.engine

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Looper
import android.os.SystemClock

import java.util.concurrent.Executor

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import my.jalvotix.shared.guidance.Fix

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Wraps [LocationManager] to deliver a one-off location or continuous [Fix] updates.
 */
class LocationSource(context: Context) {
  private val manager: LocationManager =
    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
  private var listener: LocationListener? = null

  /**
   * Uses the fused provider only on Android 12+ when the device reports it. Everywhere else it
   * falls back to GPS.
   */
  private fun getDriveProvider(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        LocationManagerCompat.hasProvider(manager, LocationManager.FUSED_PROVIDER)) {
      LocationManager.FUSED_PROVIDER
    } else {
      LocationManager.GPS_PROVIDER
    }

  private fun isMocked(fix: Location): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) fix.isMock else {
      @Suppress("DEPRECATION") fix.isFromMockProvider
    }

  /**
   * On Android 12+ the minimum update interval equals the requested interval. Older versions
   * always use GPS with a zero minimum distance, so updates are not suppressed when stationary.
   */
  @SuppressLint("MissingPermission")
  private fun request(intervalMs: Long, cb: LocationListener) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val req = LocationRequest.Builder(intervalMs)
        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
        .setMinUpdateIntervalMillis(intervalMs)
        .build()
      manager.requestLocationUpdates(getDriveProvider(), req, mainExecutor, cb)
    } else {
      @Suppress("DEPRECATION")
      manager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, intervalMs, 0f, cb, Looper.getMainLooper()
      )
    }
  }

  /**
   * Accuracy and speed become null when the Location lacks them. Bearing is kept only when a speed
   * above 1 m/s is present.
   */
  private fun Location.toFix() = Fix(
    latitude, longitude,
    if (hasAccuracy()) accuracy.toDouble() else null,
    if (hasSpeed()) speed.toDouble() else null,
    if (hasBearing() && hasSpeed() && speed > 1f) bearing.toDouble() else null
  )

  /** One best-effort fix (most accurate recent last-known, else one fresh update), or null. */
  @SuppressLint("MissingPermission")
  suspend fun current(timeoutMs: Long): Location? {
    // 1) most accurate last-known location younger than two minutes across enabled providers
    val recent = listOf(getDriveProvider(), LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      .distinct()
      .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
      .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
      .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 120_000_000_000L }
      .minByOrNull { it.accuracy }
    // A fresh enough cached fix returns at once, so the timeout below is never spent.
    if (recent != null) return recent

    // 2) one fresh update, bounded by a timeout
    return withTimeoutOrNull(timeoutMs) {
      // If the timeout elapses first, the coroutine is cancelled and current returns null.
      suspendCancellableCoroutine { cont ->
        val cb = object : LocationListener {
          override fun onLocationChanged(location: Location) {
            // Updates are removed on the first delivery, so only one location is consumed. The
            // isActive check avoids resuming after a timeout has already cancelled the coroutine.
            manager.removeUpdates(this)
            if (cont.isActive) cont.resume(location)
          }
        }
        request(0L, cb)
        // Cancellation, including the timeout, unregisters the listener so no updates leak.
        cont.invokeOnCancellation { manager.removeUpdates(cb) }
      }
    }
  }

  @SuppressLint("MissingPermission")
  fun start(onFix: (Fix) -> Unit) {
    stop() // idempotent
    val cb = LocationListener { loc ->
      lastMock = isMocked(loc)
      onFix(loc.toFix())
    }
    listener = cb
    request(1_000L, cb)
  }

  fun stop() {
    listener?.let { manager.removeUpdates(it) }
    listener = null
    // Clearing the flag keeps a previous mock fix from being reported after updates stop.
    lastMock = false
  }

  companion object {
    /** True if the last delivered fix was mock. */
    @Volatile var lastMock: Boolean = false
      private set
  }
}
