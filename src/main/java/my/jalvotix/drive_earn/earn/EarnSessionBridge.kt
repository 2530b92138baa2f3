/*
 * Construction registers this object as the host handler on the messenger and as the hub's one
 * shared listener. dispose clears both and cancels the coroutine scope, and it sets the listener
 * to null whether or not another bridge has replaced it since. Dart calls pass straight through to
 * the hub on the calling thread, with Long arguments narrowed to Int where the hub takes Int. Hub
 * callbacks are converted to Pigeon messages and sent to Dart asynchronously.
 */
package my.jalvotix.drive_earn.earn

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import my.jalvotix.shared.earn.StartResult

/**
 * Connects the [EarnSessionHostApi] Pigeon channel to [EarnSessionHub]: Dart calls are forwarded to
 * the hub, and hub status and upload updates are sent back to Dart through [EarnSessionEvents].
 */
class EarnSessionBridge(
    private val context: Context,
    private val messenger: BinaryMessenger,
) : EarnSessionHostApi, EarnSessionHub.Listener {

  private val events = EarnSessionEvents(messenger)
  /**
   * SupervisorJob keeps one failed send from cancelling later ones, and Dispatchers.Main runs
   * every send to Dart on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  init {
    EarnSessionHostApi.setUp(messenger, this)
    EarnSessionHub.listener = this
  }

  fun dispose() {
    EarnSessionHub.listener = null
    EarnSessionHostApi.setUp(messenger, null)
    scope.cancel()
  }

  // ---- Dart -> hub ----

  override fun setUploadAccess(token: String?, expiresMs: Long) {
    EarnSessionHub.setUploadAccess(token, expiresMs)
  }

  override fun setView(camera: Boolean) = EarnSessionHub.setView(camera)

  override fun setAccess(url: String?, token: String?, deviceId: String) {
    EarnSessionHub.setAccess(url, token, deviceId)
  }

  override fun setWifiOnly(on: Boolean) = EarnSessionHub.setWifiOnly(on)

  /**
   * toInt() keeps only the low 32 bits, so a value outside Int range wraps instead of failing.
   */
  override fun setHeatLimit(limitC: Long) = EarnSessionHub.setHeatLimit(limitC.toInt())

  override fun queueBugReport(reportId: String, body: String, files: List<String>) =
      EarnSessionHub.queueBugReport(reportId, body, files)

  override fun queueDriverClip(path: String, startedMs: Long, durationS: Long): String =
      EarnSessionHub.queueDriverClip(path, startedMs, durationS.toInt())

  override fun blockers(earning: Boolean, signedIn: Boolean, consentAccepted: Boolean): List<String> =
      EarnSessionHub.blockers(earning, signedIn, consentAccepted)

  /**
   * Maps the hub's StartResult onto a status string. Only "blocked" carries blockers, and only
   * "started" and "already_active" carry a session id.
   */
  override fun start(
      sessionId: String,
      signedIn: Boolean,
      consentAccepted: Boolean,
  ): EarnStartResult =
      when (val r = EarnSessionHub.start(sessionId, signedIn, consentAccepted)) {
        is StartResult.Started ->
            EarnStartResult("started", r.sessionId, blockers = emptyList())
        is StartResult.AlreadyActive ->
            EarnStartResult("already_active", r.sessionId, blockers = emptyList())
        is StartResult.Blocked ->
            EarnStartResult("blocked", blockers = r.blockers)
        StartResult.Busy -> EarnStartResult("busy", blockers = emptyList())
      }

  /**
   * Reports the status returned by end(); when that is null, the hub's current status is reported
   * instead.
   */
  override fun end(): EarnSessionStatus = EarnSessionHub.end()?.toMessage() ?: EarnSessionHub.status().toMessage()

  override fun status(): EarnSessionStatus = EarnSessionHub.status().toMessage()

  override fun uploads(): EarnUploadCounts = EarnSessionHub.counts().toMessage()

  override fun tripSegments(fromMs: Long, toMs: Long): List<Long> =
      EarnSessionHub.tripSegments(fromMs, toMs)

  override fun queueTripSegments(requestId: String, sessionId: String, fromMs: Long, toMs: Long): Long =
      EarnSessionHub.queueTripSegments(requestId, sessionId, fromMs, toMs)

  override fun bugDiagnostics(): Map<String, String> = EarnSessionHub.bugDiagnostics()

  // ---- hub -> Dart (UI events); delivery failures are ignored ----

  override fun onStatus(status: EarnSessionHub.Status) {
    // Each update is sent in its own coroutine, and runCatching drops any send failure so it never
    // reaches the hub.
    scope.launch { runCatching { events.onStatus(status.toMessage()) } }
  }

  override fun onUploads(counts: EarnSessionHub.Counts) {
    scope.launch { runCatching { events.onUploads(counts.toMessage()) } }
  }

  /**
   * Fields are passed by position, so their order must match the EarnSessionStatus constructor
   * parameters.
   */
  private fun EarnSessionHub.Status.toMessage() =
      EarnSessionStatus(
          state,
          sessionId,
          earning,
          startedMs,
          elapsedMs,
          gpsRunningMs,
          cameraRunningMs,
          interruptions,
          gpsPoints,
          snapshots,
      )

  private fun EarnSessionHub.Counts.toMessage() =
      EarnUploadCounts(waiting, failed, waitingSessions, paused, wifiOnly, clipWait, clipsWaiting)
}
