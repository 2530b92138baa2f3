/*
 * Scans route-ordered curves for the first one worth mentioning inside the speed-based look-ahead
 * window and returns its watch state, or null. Per-watcher memory records where each ahead cue was
 * spoken and which curves got a slow warning, so each cue fires once; slow needs the ahead cue
 * first plus 50 m travelled.
 */
package my.jalvotix.shared.guidance

import kotlin.math.max
import kotlin.math.roundToInt

public class CurveWatcher(private val curves: List<Curve>) {
  private val said = HashMap<String, Double>()
  private val warned = HashSet<String>()

  private companion object {
    const val SLOW_AFTER = 50.0 // meters after the first cue before the slow warning
  }

  fun watch(along: Double, speedMps: Double): CurveWatch? {
    var nextIndex = 0

    if (along.isNaN() || along.isInfinite()) return null
    val speedMps = if (speedMps.isNaN() || speedMps.isInfinite()) 0.0 else speedMps
    val showAhead = Curves.showAhead(speedMps)
    while (nextIndex < curves.size) {
      val curve = curves[nextIndex++]
      if (curve.to < along - 10.0) continue // already behind us

      val distance = curve.from - along
      // The first curve beyond the window ends the scan, which relies on curves being sorted by
      // from.
      if (distance > showAhead) return null

      if (!Curves.worth(curve, speedMps)) continue

      val inside = distance <= 0.0
      val kmh = (3.6 * speedMps).roundToInt()

      // the one thing we say out loud
      val coming = !inside && distance <= Curves.sayAhead(speedMps) && said[curve.id] == null
      // warned.add runs last, so a curve is marked only when every other test passed; e.g. cued at
      // 1000 m, it can warn from 1050 m.
      val slowDown = !inside &&
              said[curve.id] != null &&
              along - (said[curve.id] ?: Double.NaN) >= SLOW_AFTER &&
              distance <= 150 &&
              kmh > curve.advisoryKmh + 15 &&
              warned.add(curve.id) // once per bend

      val say =
              if (coming) {
                said[curve.id] = along // speak it only once
                "ahead"
              } else if (slowDown) "slow" else null

      // chain an opposite-direction bend that follows within 120m
      val next = curves.getOrNull(nextIndex)
      // The neighbour is taken from the list as is, even if it would fail Curves.worth.
      val then =
              if (next != null && next.side != curve.side && next.from - curve.to <= 120) next
              else null

      return CurveWatch(
              curve,
              distance = max(0.0, distance),
              inside,
              level = Curves.level(curve, speedMps),
              kmh,
              then,
              say,
            )
    }

    return null
  }
}
