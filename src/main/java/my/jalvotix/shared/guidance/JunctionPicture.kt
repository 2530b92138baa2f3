package my.jalvotix.shared.guidance

/** The lane picture for an exit or fork: its kind, its side and one entry per lane. */
data class JunctionPicture(val kind: String, val side: String, val lanes: List<PictureLane>)
