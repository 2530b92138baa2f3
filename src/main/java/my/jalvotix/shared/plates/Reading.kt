package my.jalvotix.shared.plates

/** A plate text reading with an optional confidence. */
data class Reading(val text: String, val conf: Double? = null)
