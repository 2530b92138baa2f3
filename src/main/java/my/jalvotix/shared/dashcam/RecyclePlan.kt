package my.jalvotix.shared.dashcam

/** Segment ids to remove, plus the kept and locked byte totals. */
data class RecyclePlan(
    val remove: List<String>,
    val keptBytes: Long,
    val lockedBytes: Long,
    val lockedFull: Boolean,
    val locksNearLimit: Boolean,
)
