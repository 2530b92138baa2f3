/*
 * Lists the closed set of results one upload attempt can report, so a when expression over it can
 * be exhaustive without an else branch.
 */
package my.jalvotix.shared.earn

/** The result of a single upload attempt. */
sealed interface UploadOutcome {
    data object Done : UploadOutcome
    data object Retry : UploadOutcome
    data class RetryFor(val reason: String) : UploadOutcome
    data class Rejected(val code: String? = null) : UploadOutcome
    data object NeedsSignIn : UploadOutcome
    data class Paused(val waitMs: Long = 60_000L) : UploadOutcome
}
