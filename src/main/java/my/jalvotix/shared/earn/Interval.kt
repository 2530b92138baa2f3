package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/** A closed interval of the given kind and status, from [startMs] to [endMs]. */
@Serializable
data class Interval(
    val kind: String,
    val status: String,
    val startMs: Long,
    val endMs: Long,
    val reason: String? = null,
)
