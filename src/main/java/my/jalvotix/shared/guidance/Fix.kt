/*
 * One location reading, where accuracy, speed and heading default to null when omitted.
 */
package my.jalvotix.shared.guidance

data class Fix(
    val lat: Double,
    val lon: Double,
    val accuracy: Double? = null,   // metres
    val speed: Double? = null,      // m/s
    val heading: Double? = null,    // degrees
)
