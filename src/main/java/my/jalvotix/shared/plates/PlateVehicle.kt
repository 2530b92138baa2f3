package my.jalvotix.shared.plates

/** A vehicle's bounding box [x,y,w,h] and its plate readings. */
data class PlateVehicle(
    val label: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val readings: List<Reading> = emptyList(),
)
