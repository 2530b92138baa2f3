package my.jalvotix.shared.adas

/** Output of one [AdasEngine.feed] call. */
data class AdasResult(
    val alerts: List<AdasAlert>,
    val lead: Lead?,
    val lane: LaneState?,
    val things: List<Thing>,
    /** "dark" / "poor" when the camera view hurts detection (else null). */
    val view: String? = null,
)
