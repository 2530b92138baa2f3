package my.jalvotix.shared.guidance

/**
 * distance is clamped to zero; say comes from CurveWatcher's once-only rules.
 */
public data class CurveWatch(
  val curve: Curve,
  val distance: Double, // to entry (0 once inside)
  val inside: Boolean,
  val level: String,
  val kmh: Int, // current speed, whole km/h
  val then: Curve?, // opposite-direction bend chained soon after, else null
  val say: String?, // "ahead" | "slow" once, else null
)
