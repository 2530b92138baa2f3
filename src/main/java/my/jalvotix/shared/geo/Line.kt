package my.jalvotix.shared.geo

// A polyline, with the distance from its start to each of its points.
class Line(val points: List<LatLon>) {
    // For every point, the distance from the start of the line to it - built once.
    val cumulative: DoubleArray = DoubleArray(points.size)
    val total: Double

    /**
     * The first entry stays 0.0. Empty and single-point lines have total 0.0.
     */
    init {
        for (i in 1 until points.size)
            cumulative[i] = cumulative[i - 1] + haversine(points[i - 1], points[i])
        total = if (points.isEmpty()) 0.0 else cumulative[points.size - 1]
    }
}
