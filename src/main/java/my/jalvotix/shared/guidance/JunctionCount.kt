package my.jalvotix.shared.guidance

/**
 * Which junction to take ([nth]) on which [side], with an optional traffic-light landmark.
 */
data class JunctionCount(
  val nth: Int,
  val side: String,
  /** 'at' or 'after' the traffic light; null when there is none. */
  val signal: String? = null,
)
