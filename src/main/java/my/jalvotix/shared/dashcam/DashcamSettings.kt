package my.jalvotix.shared.dashcam

import kotlinx.serialization.Serializable

/**
 * Dashcam settings, shared by the UI and the capture service.
 */
@Serializable
data class DashcamSettings(
    val enabled: Boolean = false,
    val resolution: String = "720",
    val quality: String = "medium",
    val fps: Int = 30,
    val segmentSeconds: Int = 120,       // loop interval
    val limitMb: Int = 4_000,            // loop cap
    val audio: Boolean = false,
    val impact: Boolean = true,          // G-sensor: tag incidents on sharp impact
    val impactG: Double = 2.5,           // impact threshold in g
    val retentionDays: Int = 7,          // auto-delete clips older than N days
    val markTime: Boolean = true,        // burn a date-time stamp on the video
    val markGps: Boolean = false,        // burn GPS coordinates on the video
    val markSpeed: Boolean = false,      // burn speed on the video
    val incidentAuto: Boolean = true,    // incident-triggered clips
)
