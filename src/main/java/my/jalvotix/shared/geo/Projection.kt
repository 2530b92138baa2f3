/*
 * Result of projecting a point onto a line: index, distance along, offset.
 */
package my.jalvotix.shared.geo

data class Projection(val index: Int, val distanceAlong: Double, val offset: Double)
