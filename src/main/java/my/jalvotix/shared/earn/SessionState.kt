package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/**
 * The lifecycle of a session.
 */
@Serializable
enum class SessionState {
    /**
     * Constants are stored by name, so renaming one breaks restoring saved snapshots.
     */
    Idle,
    Preparing,
    Active,
    Interrupted,
    Ending,
    UploadPending,
}
