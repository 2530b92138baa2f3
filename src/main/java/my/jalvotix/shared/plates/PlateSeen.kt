package my.jalvotix.shared.plates

/** A seen plate with its count, score, label and last time seen. */
data class PlateSeen(
    val plate: String,
    val standard: Boolean,
    val count: Int,
    val score: Double,
    val label: String,
    val lastT: Long,
)
