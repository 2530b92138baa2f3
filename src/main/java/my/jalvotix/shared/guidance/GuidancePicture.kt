package my.jalvotix.shared.guidance

// Where the driver is on the route and what comes next.

data class GuidancePicture(
    val state: DriveState,
    val distanceAlong: Double,  // metres from the start of the leg
    val offset: Double,         // metres off the route line
    val remainingMeters: Double,
    val remainingSeconds: Double,
    val progress: Double,       // 0..1
    val currentIndex: Int,      // current manoeuvre index
    val nextIndex: Int,         // next manoeuvre index
    val next: Maneuver?,        // the manoeuvre ahead
    val metersToNext: Double,   // distance to the next manoeuvre
    val lineIndex: Int,
)
