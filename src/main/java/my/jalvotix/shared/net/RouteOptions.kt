package my.jalvotix.shared.net

import my.jalvotix.shared.geo.LatLon

/** Per-request hard constraints + routing intent. */
data class RouteOptions(
    val avoidTolls: Boolean = false,
    val avoidHighways: Boolean = false,
    val alternatives: Int = 0,
    val via: List<LatLon> = emptyList(),
    val trunkRoadsOnly: Boolean = false,
    val backRoads: Boolean = false,
    /** Optimization goal — omitted from the body while "balanced". */
    val optimize: String = "balanced",
    /** Vehicle class — omitted while "car". */
    val vehicleClass: String = "car",
) {
    /**
     * Only values listed here are ever written to the request body; an unlisted optimize or
     * vehicleClass is left out, just like "balanced" and "car".
     */
    companion object {
        val GOALS = listOf("balanced", "fastest", "shortest", "cheapest")
        val VEHICLE_CLASSES = listOf("car", "motorcycle", "light", "heavy", "taxi", "bus")
    }
}
