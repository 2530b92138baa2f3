package my.jalvotix.shared.adas

/** A distance in metres with its measurement spread and an optional [logRatio]. */
data class Measured(val metres: Double, val sigma: Double, val logRatio: Double? = null)
