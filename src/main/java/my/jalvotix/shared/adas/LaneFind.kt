package my.jalvotix.shared.adas

/**
 * Hasil pencarian marka jalur di band road.
 */
data class LaneFind(
    val left: LaneLine?, val right: LaneLine?,
    val xl: Double?, val xr: Double?,
    val width: Double?,
    val offset: Double?,
    val vanishY: Double? = null,
)
