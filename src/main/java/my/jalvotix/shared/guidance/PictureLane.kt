package my.jalvotix.shared.guidance

/** One lane in a guidance picture. */
data class PictureLane(val branch: Boolean, val take: Boolean)
