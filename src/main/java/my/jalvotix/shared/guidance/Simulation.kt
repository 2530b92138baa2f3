package my.jalvotix.shared.guidance

import my.jalvotix.shared.geo.LatLon

/** Where a simulated drive starts. */
fun SimulatedDrive.startPoint(route: PreparedRoute): LatLon =
    route.line.points.first()
