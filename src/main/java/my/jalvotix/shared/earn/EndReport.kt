package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/** Фінальний звіт сесії з її інтервалами. */
@Serializable
data class EndReport(
  val sessionId: String,
  val earning: Boolean,
  val startedMs: Long,
  val endedMs: Long,
  val intervals: List<Interval>,
)
