package my.jalvotix.shared.earn

/**
 * Accepted values for a snapshot's trigger.
 */
object SnapshotReasons {
    const val Interval = "interval"

    const val Turn = "turn"
}
