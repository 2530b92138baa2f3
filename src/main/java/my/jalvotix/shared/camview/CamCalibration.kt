package my.jalvotix.shared.camview

import kotlinx.serialization.Serializable

// How the camera is mounted.
// Angles are in degrees and the height is in metres.
@Serializable
data class CamCalibration(val pitchDeg: Double = 4.0, val heightM: Double = 1.25,
                          val yawDeg: Double = 0.0, val fovDeg: Double = 62.0)
