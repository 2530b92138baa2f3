package my.jalvotix.shared.plates

/** A plate suggestion with its score and source. */
data class PlateSuggestion(
    val plate: String,
    val standard: Boolean,
    val score: Double,
    val source: String,
)
