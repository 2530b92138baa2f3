package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/**
 * One queued upload. [kind] is one of the [UploadKinds] values; [seq], [file], [body], [meta]
 * and the scheduling fields ([createdMs], [attempts], [nextAtMs], [lastFailure]) have defaults.
 */
@Serializable
data class UploadItem(
    val id: String,
    val kind: String,
    val sessionId: String,
    val seq: Int = 0,
    val file: String? = null,
    val body: String? = null,
    val meta: Map<String, String> = emptyMap(),
    val createdMs: Long = 0L,
    val attempts: Int = 0,
    val nextAtMs: Long = 0L,
    val lastFailure: String = "",
)
