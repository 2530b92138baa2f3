package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.project

public object Cameras {
  const val PASSED_METERS: Double = 25.0
  const val CORRIDOR: Double = 45.0
  /**
   * Order is irrelevant; the smallest covering value is used.
   */
  val STEPS: List<Int> = listOf(1000, 500, 200)

  /** cameras near the route as (along-meters, point) sorted by along */
  fun along(line: Line, points: List<LatLon>): List<RouteCamera> {
    // Duplicate positions are dropped since CameraWatcher keys by lat/lon; a NaN offset fails the
    // corridor check and is dropped too.
    return points.distinctBy { Pair(it.lat, it.lon) }.mapNotNull { point ->
            val projection = project(line, point, 0)

            // skip if too far from route
            if (!(projection.offset <= CORRIDOR)) return@mapNotNull null
            RouteCamera(point.lat, point.lon, projection.distanceAlong)
        }
        .sortedBy { it.at }
  }
}
