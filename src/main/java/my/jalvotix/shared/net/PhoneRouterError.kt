package my.jalvotix.shared.net

/** Error reported by the routing engine, with its code when known. */
class PhoneRouterError(val engineCode: Int?, message: String? = null) :
    Exception(message ?: "engine error $engineCode")
