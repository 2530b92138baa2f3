/*
 * Serializable record of one file: path, kind, byte size and SHA-256 digest.
 */
package my.jalvotix.shared.evidence

import kotlinx.serialization.Serializable

/**
 * Optional timing, size and lock fields default to null, so entries missing them still decode.
 */
@Serializable
data class PackFile(
    val path: String,
    val kind: String,
    val bytes: Long,
    val sha256: String,
    val capturedMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val startedMs: Long? = null,
    val durationS: Int? = null,
    val locked: Boolean? = null,
)
