/*
 * One GPS position with a millisecond timestamp; speed and heading may be absent.
 */
package my.jalvotix.shared.earn

data class Fix(
    val tMs: Long,
    val lat: Double,
    val lon: Double,
    val speedMs: Double? = null,
    val heading: Double? = null,
)
