package my.jalvotix.shared.net

/**
 * The routing engine on the phone. Both calls take and return the engine's JSON and throw
 * [PhoneRouterError] when the engine reports an error.
 */
interface PhoneRouter {
    fun route(requestJson: String): String

    fun traceAttributes(requestJson: String): String
}
