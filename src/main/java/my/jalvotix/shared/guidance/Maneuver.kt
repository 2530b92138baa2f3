package my.jalvotix.shared.guidance

/**
 * One maneuver with its span from [beginIndex] to [endIndex]. [meters]/[seconds] are the maneuver's
 * own length/time.
 */
data class Maneuver(
    val type: Int,
    val meters: Double,
    val seconds: Double,
    val beginIndex: Int,
    val endIndex: Int,
    val streetNames: List<String>,
    val roundaboutExit: Int?,
    val at: Double,
    /** Transit details of the maneuver, else null. */
    val transit: TransitInfo? = null,
    /** Lane guidance; null when there is none. */
    val lanes: List<LaneReply>? = null,
    /** Sign shown with the maneuver, else null. */
    val sign: SignReply? = null,
) {
    /** Builds the instruction input; the junction count comes from the caller. */
    fun toInput(junction: JunctionCount? = null) =
        InstructionInput(type, streetNames, roundaboutExit, transit, junction)
}
