/*
 * Holds a reroute's optional route JSON text and optional problem key.
 */
package my.jalvotix.shared

class RerouteOutcome(val routeJson: String?, val problemKey: String?)
