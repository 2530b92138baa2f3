package my.jalvotix.shared.camview

// Where a point lands on the picture.
// x is the fraction of the width across, and y is the fraction of the height down.
// depth is how far ahead of the camera the point is, in metres.
// metre is the fraction of the picture width that one metre spans at that depth.
data class OnPicture(val x: Double, val y: Double, val depth: Double, val metre: Double)
