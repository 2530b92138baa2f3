@file:JvmName("SessionControllerKt")

package my.jalvotix.shared.earn

/**
 * Free storage is in megabytes. The check is strict less-than, so exactly 500 passes.
 */
public const val MIN_FREE_STORAGE_MB: Int = 500

public const val INTERVAL_OK: String = "ok"

public const val INTERVAL_INTERRUPTED: String = "interrupted"

/**
 * Lists what blocks a session from starting; earning sessions have more
 * requirements. Pure: the facts come in as data, the outcome is data.
 */
public fun checkReadiness(
    earning: Boolean,
    facts: ReadinessFacts,
    minFreeStorageMb: Int = MIN_FREE_STORAGE_MB,
): Readiness {
    val blockers = buildList {
        if (earning && !facts.signedIn) add(Blockers.SignIn)
        if (earning && !facts.consentAccepted) add(Blockers.Consent)
        // Permission is checked before readiness, so each link adds at most one blocker. Location
        // is required even when not earning.
        if (!facts.locationPermission) {
            add(Blockers.LocationPermission)
        } else if (!facts.gpsReady) {
            add(Blockers.Gps)
        }
        if (earning) {
            if (!facts.cameraPermission) {
                add(Blockers.CameraPermission)
            } else if (!facts.cameraReady) {
                add(Blockers.Camera)
            }
            if (facts.freeStorageMb < minFreeStorageMb) add(Blockers.Storage)
            if (facts.overheated) add(Blockers.Heat)
        }
    }
    // ready is true exactly when the list is empty. Blocker order is fixed by the checks above.
    return Readiness(blockers.isEmpty(), blockers)
}
