package my.jalvotix.shared.adas

/** Image-space segment in fractions of the frame, from (x0, y0) to (x1, y1). */
data class Segment2(val x0: Double, val y0: Double, val x1: Double, val y1: Double)
