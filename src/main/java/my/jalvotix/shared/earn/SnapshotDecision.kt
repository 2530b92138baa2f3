package my.jalvotix.shared.earn

/** The result of client-side light dedup. */
sealed interface SnapshotDecision {
    data object Keep : SnapshotDecision
    data class Skip(val reason: String) : SnapshotDecision
}
