package my.jalvotix.shared.guidance

/**
 * Lane pictures for exits, ramps and forks, and the sign lines and lane strip shown with them.
 */
object JunctionView {
    const val LANES_METERS = 1500.0

    // Lane direction bits.
    const val LEFT = 8
    const val THROUGH = 2
    const val NONE = 1
    const val SLIGHT_LEFT = 16
    const val SLIGHT_RIGHT = 32
    const val RIGHT = 64
    const val SHARP_LEFT = 4
    const val SHARP_RIGHT = 128
    const val UTURN = 256
    const val MERGE_LEFT = 512
    const val MERGE_RIGHT = 1024

    /** The direction bits that lead to each side. */
    private const val TO_LEFT = SHARP_LEFT or LEFT or SLIGHT_LEFT
    /**
     * THROUGH, NONE, UTURN and the two merge bits are in neither set, so a lane showing only those
     * never leads to a side.
     */
    private const val TO_RIGHT = SLIGHT_RIGHT or RIGHT or SHARP_RIGHT

    /** The kind ("exit" or "fork") and side of a manoeuvre, or null for any other manoeuvre. */
    private fun exitOrFork(type: Int): Pair<String, String>? = when (maneuverName(type)) {
        "exitLeft", "rampLeft" -> Pair("exit", "left")
        "exitRight", "rampRight" -> Pair("exit", "right")
        "keepLeft" -> Pair("fork", "left")
        "keepRight" -> Pair("fork", "right")
        else -> null
    }

    /**
     * A picture for an exit, ramp or fork, or null for any other manoeuvre. Without 2 to 8 lanes in
     * [lanes] a three-lane picture is drawn instead.
     */
    fun picture(type: Int, lanes: List<LaneReply>?): JunctionPicture? {
        // Any manoeuvre other than an exit, ramp or keep to one side gets no picture at all, even
        // with lane data.
        val kindAndSide = exitOrFork(type) ?: return null
        val kind = kindAndSide.first
        val direction = kindAndSide.second

        if (lanes != null) {
            // Only 2 to 8 lanes are drawn from the lane data.
            // With 1 lane or more than 8, the lane data is ignored and the three-lane fallback
            // below is drawn.
            val usable = if (lanes.size in 2..8) lanes else null
            if (usable != null) {
                // Lanes whose directions lead to the exit side; if none do, the outermost lane on that side.
                val wanted = usable.map { (it.directions and (if (direction == "right") TO_RIGHT else TO_LEFT)) != 0 }
                // Example: four right-side lanes where none has a right bit gives [false, false,
                // false, true].
                val good = wanted
                    .takeIf { list -> list.any { it } }
                    ?: wanted.indices.map { i -> if (direction == "right") i == usable.lastIndex else i == 0 }
                // Lanes marked active or valid; if none are, the wanted lanes.
                val usableNow = usable.map { l ->
                    l.active != 0 || l
                        .valid != 0
                }.let { us -> us.takeIf { it.any { x -> x } } ?: good }
                // Both good and usableNow hold one entry per usable lane in lane order, so index i
                // refers to the same lane in each.
                val lanes = usable.indices
                    .map { i -> PictureLane(good[i], usableNow[i]) }
                return JunctionPicture(kind, direction, lanes)
            }
        }

        // Without usable lane data: three lanes, the outermost one on the exit side taken.
        val lanes = if (direction == "right") listOf(
                PictureLane(false, false), PictureLane(false, false),
                PictureLane(true, true),
            ) else listOf(PictureLane(true, true), PictureLane(false, false), PictureLane(false, false))
        return JunctionPicture(kind, direction, lanes)
    }

    /** The picture distance in metres for this speed: 14 seconds of travel, kept between 300 and 500. */
    fun pictureMeters(speedMps: Double?): Double = ((speedMps ?: 0.0) * 14.0)
        .coerceIn(300.0, 500.0)

    /**
     * The exit number, branch and toward lines of a sign. The branch skips entries starting with "Exit ";
     * the toward line joins at most two destinations and falls back to the sign's name.
     */
    fun signLines(sign: SignReply?): Triple<String?, String?, String?> {
        // A missing sign gives all three lines as null rather than empty text.
        if (sign == null) {
            return Triple(
                null,
                null,
                null,
            )
        }
        // Null when every branch entry starts with "Exit " or there are none.
        val branch = sign.branch
            .firstOrNull { !it.startsWith("Exit ", ignoreCase = true) }
        // Example: toward ["A", "B", "C"] gives "A · B". An empty toward list gives the sign's
        // name.
        val toward = sign.toward
            .take(2)
            .joinToString(" \u00b7 ")
            .ifEmpty { sign.name }
        return Triple(sign.number, branch, toward)
    }

    /**
     * The lane strip as one `"directions|active|valid"` entry per lane, or null unless there are
     * 1 to 12 lanes and at least one of them is active or valid.
     */
    fun strip(lanes: List<LaneReply>?): List<String>? {
        if (lanes == null) return null
        // Outside 1 to 12 lanes, no strip is shown.
        if (lanes.size !in 1..12 || lanes.none { it.active != 0 || it.valid != 0 }) return null
        // Example: directions 10 (LEFT and THROUGH), active 1, valid 0 gives "10|1|0".
        return lanes.map { "${it.directions}|${it.active}|${it.valid}" }
    }
}
