package my.jalvotix.shared.earn

/** Result of starting a session. */
sealed interface StartResult {
    /** A session is now recording. */
    data class Started(val sessionId: String) : StartResult
    /** A session was already running; its existing id is returned. */
    data class AlreadyActive(val sessionId: String) : StartResult
    /**
     * Nothing was started, and unlike Blocked no reasons are given; carries no session id.
     */
    data object Busy : StartResult
    /** Nothing was started; [blockers] lists the reasons. */
    data class Blocked(val blockers: List<String>) : StartResult
}
