package my.jalvotix.shared.guidance

/**
 * CurveWatcher treats it as passed once to is more than 10 m behind.
 */
public data class Curve(
  val id: String,
  val from: Double, // along the route, meters
  val to: Double, // exit, meters
  val length: Double,
  val angle: Int, // degrees of turn
  val radius: Int, // estimated radius, meters
  val side: String,
  val severity: String,
  val advisoryKmh: Int, // advisory speed, km/h
  val apex: Double, // point of tightest bend, meters
) {
  /** asset key of its severity and side cue */
  val key: String
    get() = "curve.$severity.$side"
}
