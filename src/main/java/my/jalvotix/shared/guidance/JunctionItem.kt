package my.jalvotix.shared.guidance

/**
 * [on] treats every side string other than "left" as right.
 */
data class JunctionItem(
  val lat: Double,
  val lon: Double,
  val left: Int,
  val right: Int,
  val ahead: Int,
  val signal: Boolean,
  val at: Double = 0.0,
) {
  /** Whether this junction has a branch on [side]; branches straight ahead are not counted. */
  fun on(side: String): Boolean = if (side == "left") left > 0 else right > 0
}
