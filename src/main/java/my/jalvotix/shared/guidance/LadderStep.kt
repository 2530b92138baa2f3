package my.jalvotix.shared.guidance

/** One rung of the junction ladder: its number, its state and whether it has a signal. */
data class LadderStep(val n: Int, val state: String, val signal: Boolean)
