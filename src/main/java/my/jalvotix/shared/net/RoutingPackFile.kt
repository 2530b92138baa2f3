package my.jalvotix.shared.net

import kotlinx.serialization.Serializable

/** One downloadable file of a routing pack. */
@Serializable
data class RoutingPackFile(
    val name: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val unpackedBytes: Long,
    val unpackedSha256: String? = null,
)
