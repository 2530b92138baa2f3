/*
 * Data class for one step: text, icon, distance label, at, position and optional exit.
 */
package my.jalvotix.shared

data class StepLine(
    val text: String,
    val icon: String,
    val distanceText: String,
    val at: Double,
    val lat: Double,
    val lon: Double,
    val exit: Int?,
)
