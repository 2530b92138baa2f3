/*
 * One feed row: an edge id, its speed in km/h and a congestion level.
 */
package my.jalvotix.shared.traffic

data class EdgeSpeed(val edge: Long, val kph: Double, val congestion: Int)
