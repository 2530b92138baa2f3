package my.jalvotix.shared.earn

/** Snapshot of the device and session facts a readiness check evaluates. */
data class ReadinessFacts(
    val signedIn: Boolean,
    val consentAccepted: Boolean,
    val locationPermission: Boolean,
    val gpsReady: Boolean,
    val cameraPermission: Boolean,
    val cameraReady: Boolean,
    val freeStorageMb: Int,
    val overheated: Boolean,
)
