package my.jalvotix.shared.net

/** Thrown when the route service cannot produce a route. The [code] identifies the reason. */
class RouteUnavailable(val code: String, message: String? = null) : Exception(message ?: code)
