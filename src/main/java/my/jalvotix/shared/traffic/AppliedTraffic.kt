/*
 * Records which edge ids were last written and the seconds value of that write.
 */
package my.jalvotix.shared.traffic

data class AppliedTraffic(val edges: Set<Long>, val at: Long)
