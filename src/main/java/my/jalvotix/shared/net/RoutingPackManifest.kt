package my.jalvotix.shared.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A routing data pack: release-level metadata plus the files it consists of, each with its sizes
 * and `sha256`.
 */
@Serializable
data class RoutingPackManifest(
    val format: Int,
    val version: String,
    val built: String? = null,
    /** Valhalla version the routing tiles were built with. */
    val valhalla: String? = null,
    val area: String? = null,
    val needsBytes: Long = 0,
    val files: List<RoutingPackFile>,
) {
    /** Total bytes to download. */
    val downloadBytes: Long get() = files.sumOf { it.bytes }

    /** Total bytes of all files once unpacked. */
    val unpackedBytes: Long get() = files.sumOf { it.unpackedBytes }
}

/** The `format` this client understands. A manifest with any other format is ignored entirely. */
const val ROUTING_PACK_FORMAT = 1

/**
 * Unknown keys are skipped, so extra fields in a manifest don't fail parsing.
 */
private val lenient = Json { ignoreUnknownKeys = true }

/**
 * Lowercase hex only, so an uppercase digest fails and rejects the whole manifest.
 */
private val SHA256 = Regex("^[0-9a-f]{64}$")

/**
 * Parse and validate a routing pack manifest. Null if it isn't valid JSON, the format is one we don't
 * understand, the file list is empty, any file is unknown or has a non-positive size or a malformed
 * sha256, or the tiles file is missing.
 */
fun parseRoutingPackManifest(text: String): RoutingPackManifest? {
    // Any decode failure, including a missing required field such as files or version, yields null
    // rather than throwing.
    val manifest = try { lenient.decodeFromString(RoutingPackManifest.serializer(), text) } catch (e: Exception) { return null }
    if (manifest.format != ROUTING_PACK_FORMAT) return null
    if (manifest.files.isEmpty()) return null
    // Only the known pack files are accepted; one bad entry rejects the whole manifest.
    val names = setOf("valhalla_tiles.tar", "traffic.tar")
    // Sizes of zero are rejected as well as negative ones.
    if (manifest.files.any { it.name !in names || it.bytes <= 0 || it.unpackedBytes <= 0 || !SHA256.matches(it.sha256) }) return null
    // A manifest listing only traffic.tar is rejected; the tiles file must be present.
    if (manifest.files.none { it.name == "valhalla_tiles.tar" }) return null
    return manifest
}

/**
 * Resolve a possibly-relative address against [base]: an absolute http(s) address is kept as-is,
 * one starting with `/` is joined to the host of [base], and any other is resolved against the
 * directory of [base] (its query dropped). If [base] has no http(s) host, [address] is returned unchanged.
 */
fun resolveAddress(base: String, address: String): String = when {
    address.startsWith("https://") || address.startsWith("http://") -> address
    else -> {
        val host = Regex("""^(https?://[^/]+)""").find(base)?.value
        when {
            host == null -> address
            address.startsWith("/") -> "$host$address"
            else -> "$host${base.substringBefore('?').removePrefix(host).substringBeforeLast('/', missingDelimiterValue = "")}/$address"
        }
    }
}

/** Serialize a manifest to JSON. */
fun RoutingPackManifest.toJson(): String = lenient.encodeToString(RoutingPackManifest.serializer(), this)
