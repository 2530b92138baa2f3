package my.jalvotix.shared.guidance

import kotlin.math.roundToInt

public class CameraWatcher(
  private val cameras: List<RouteCamera>,
) {
  // reset on each watcher
  private val said = HashMap<Pair<Double, Double>, Int>()
  /**
   * Returns (meters, step to speak); cameras must be sorted by at.
   */
  fun step(along: Double): Pair<Int?, Int?> {
    // camera we're approaching
    val cam = cameras.firstOrNull { it.at - along > Cameras.PASSED_METERS } ?: return Pair(null, null)

    // distance to it as a whole, even past 1000m
    val dist = (cam.at - along).roundToInt()

    // smallest step bucket that covers dist
    val bucket = Cameras.STEPS.filter { dist <= it }.minOrNull() ?: return Pair(dist, null)

    val key = Pair(cam.lat, cam.lon)
    if (bucket >= (said[key] ?: Int.MAX_VALUE)) return Pair(dist, null)

    // Stored even when silent: dist 150 gets bucket 200, is under 160, so nothing is said.
    said[key] = bucket
    // speak the bucket only while dist is still at least 0.8 * bucket
    return Pair(dist, if (dist >= bucket * 0.8) bucket else null)
  }
}
