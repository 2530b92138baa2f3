package my.jalvotix.shared.evidence

import kotlinx.serialization.Serializable

// A frame still: its name, when it was taken, and its width and height.
@Serializable
data class Still(
    val name: String,
    val atMs: Long,
    val w: Int = 0,
    val h: Int = 0,
)
