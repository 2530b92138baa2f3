package my.jalvotix.shared.earn

/**
 * defaultFor treats every Input other than Gps, including any added later, as CameraLost.
 */
object Reasons {
    const val NoGps = "no_gps"
    const val CameraLost = "camera_lost"
    const val PermissionRevoked = "permission_revoked"
    const val LowStorage = "low_storage"
    const val Overheated = "overheated"
    const val AppRestarted = "app_restarted"

    /** Default reason for a loss of [input]: GPS maps to [NoGps], anything else to [CameraLost]. */
    fun defaultFor(input: Input): String =
        if (input == Input.Gps) NoGps else CameraLost
}
