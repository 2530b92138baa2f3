/*
 * Value type of three integers z, x and y, compared field by field.
 */
package my.jalvotix.shared.geo

data class Tile(val z: Int, val x: Int, val y: Int)
