/*
 * Holds a reroute's JSON text together with its RouteReply.
 */
package my.jalvotix.shared.guidance

class RerouteResult(val json: String, val reply: RouteReply)
