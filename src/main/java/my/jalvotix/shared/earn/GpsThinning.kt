/*
 * Tuning for GpsThinner: cross-track tolerance in metres and the segment time cap in seconds.
 */
package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

@Serializable
data class GpsThinning(
    val toleranceM: Int = 3,
    val maxGapSec: Int = 10,
)
