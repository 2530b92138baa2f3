package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/** One speed band: from [fromKmh] upwards, capture every [everySec] seconds. */
@Serializable data class SpeedBand(val fromKmh: Int, val everySec: Int)
