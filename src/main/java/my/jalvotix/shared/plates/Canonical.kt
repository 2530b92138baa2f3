package my.jalvotix.shared.plates

/** A canonical plate with its standard flag and cost. */
data class Canonical(val plate: String, val standard: Boolean, val cost: Int)
