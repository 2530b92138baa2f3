package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/** An interval that has started but has no end time yet. */
@Serializable
data class OpenInterval(
    val kind: String,
    val status: String,
    val startMs: Long,
    val reason: String? = null,
)
