/*
 * Serializable description of the device and app, with its public key and key id.
 */
package my.jalvotix.shared.evidence

import kotlinx.serialization.Serializable

/**
 * Attestation defaults to empty, so input without it still decodes.
 */
@Serializable
data class PackDevice(
    val manufacturer: String,
    val model: String,
    val android: Int,
    val app: String,
    val appVersion: String,
    val publicKey: String,
    val keyId: String,
    val attestation: List<String> = emptyList(),
)
