/*
 * Counts from TrafficTarWriter.apply: records written, edges cleared, and updates skipped.
 */
package my.jalvotix.shared.traffic

data class TrafficWrite(val written: Int, val cleared: Int, val skipped: Int)
