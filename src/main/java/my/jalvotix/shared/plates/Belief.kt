/*
 * Holds one plate text with its standard flag and a score.
 */
package my.jalvotix.shared.plates

data class Belief(val plate: String, val standard: Boolean, val score: Double)
