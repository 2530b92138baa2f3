package my.jalvotix.shared.guidance

/** Pin an absolute [Incident] onto a route: its along-route position [along] and how far it
 *  sits off the route line [offset]. */
data class RoutedIncident(val incident: Incident, val along: Double, val offset: Double)
