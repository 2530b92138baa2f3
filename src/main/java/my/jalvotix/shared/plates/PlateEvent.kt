package my.jalvotix.shared.plates

/** A plate event for a labelled vehicle, with its count, share and confidence. */
data class PlateEvent(
    val id: Int,
    val label: String,
    val plate: String,
    val standard: Boolean,
    val count: Int,
    val share: Double,
    val confident: Boolean,
)
