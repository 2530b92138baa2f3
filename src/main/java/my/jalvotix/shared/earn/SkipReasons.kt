/*
 * Reason strings that SnapshotPolicy.decide puts into SnapshotDecision.Skip when it rejects a
 * frame.
 */
package my.jalvotix.shared.earn

object SkipReasons {
    const val Stationary = "stationary"
    const val Dark = "dark"
    const val Blurred = "blurred"
    const val Same = "same"
}
