/*
 * Immutable value bundling a junction's side, kind, nth, ladder steps, optional signal and show
 * flag.
 */
package my.jalvotix.shared.guidance

data class JunctionAnalysis(
  val side: String,
  val kind: String,
  val nth: Int,
  val ladder: List<LadderStep>,
  val signal: String?,
  val show: Boolean,
)
