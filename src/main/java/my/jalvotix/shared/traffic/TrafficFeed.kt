/*
 * A parsed feed: graph id, timestamp, retention minutes and edge speeds.
 */
package my.jalvotix.shared.traffic

data class TrafficFeed(
    val graph: String?,
    val at: Long,
    val keepMinutes: Int,
    val edges: List<EdgeSpeed>,
)
