package my.jalvotix.shared.guidance

/** The user's off-route choice. */
enum class RerouteChoice {
    /**
     * Ordinals follow declaration order: AHEAD is 0 and PLAIN is 1.
     */
    AHEAD,
    PLAIN,
}
