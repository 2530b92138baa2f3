package my.jalvotix.shared.dashcam

import kotlinx.serialization.Serializable

/** A timed recording segment. */
@Serializable
data class Segment(
    val id: String,
    val startedMs: Long,
    val durationS: Int,
    val bytes: Long,
    val locked: Boolean = false,
    val lockReason: String? = null,
    val eventMs: Long? = null
)
