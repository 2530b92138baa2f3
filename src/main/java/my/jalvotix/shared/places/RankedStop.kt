package my.jalvotix.shared.places

/** A ranked place stop. */
data class RankedStop(
    val hit: PlaceHit,
    val aheadM: Int,
    val offsetM: Int,
    val detourM: Int,
    val extraSeconds: Int,
    val onRoute: Boolean,
    val recommended: Boolean,
)
