package my.jalvotix.shared.earn

/**
 * Why nothing gets sent, named once as string keys.
 */
object Blockers {
    /**
     * Changing a value changes the key itself, not just the constant name.
     */
    const val SignIn = "sign_in"
    const val Consent = "consent"
    const val Gps = "gps"
    const val Heat = "heat"
    const val Storage = "storage"
    const val Camera = "camera"
    const val LocationPermission = "location_permission"
    const val CameraPermission = "camera_permission"
}
