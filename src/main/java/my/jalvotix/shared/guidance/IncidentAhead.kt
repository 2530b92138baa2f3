package my.jalvotix.shared.guidance

/** An incident on the route and how far ahead it is. */
data class IncidentAhead(val routed: RoutedIncident, val distance: Double) {
    /**
     * Read through routed, so it always matches the wrapped incident.
     */
    val incident: Incident
        get() = routed.incident
}
