package my.jalvotix.shared.earn

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Which bearer token authorizes the background upload worker — the usability check + selection,
 * low-level so it is testable without token storage.
 *
 * A token must EXIST, be non-blank, and NOT be within 30s of expiry. The app token is preferred;
 * the upload token is the fallback when the app token is absent/expired. A token with no known
 * expiry is treated as not expiring.
 */
object UploadAccess {

    /** Safety margin: never send a token that will lapse before the request arrives. */
    const val SKEW_MS = 30_000L

    /** Usable = present, non-blank, and not expired (or within [SKEW_MS]). */
    private fun usable(token: String?, expiryMs: Long?, nowMs: Long): Boolean =
        token != null && token.isNotBlank() && (expiryMs ?: Long.MAX_VALUE) - SKEW_MS > nowMs

    /** The usable bearer to send: the app token (preferred) then the upload token, else null. */
    fun bearer(appToken: String?, uploadToken: String?, uploadExpiresMs: Long?, nowMs: Long): String? {
        // The app token's expiry comes only from its JWT; an unreadable one counts as never
        // expiring.
        if (usable(appToken, expiryMs(appToken), nowMs)) return appToken
        // An explicit upload expiry takes precedence over the token's own exp claim.
        if (usable(uploadToken, uploadExpiresMs ?: expiryMs(uploadToken), nowMs)) return uploadToken
        return null
    }

    /** Best-effort `exp` from a JWT payload (seconds → ms); null if unreadable / absent. */
    @OptIn(ExperimentalEncodingApi::class)
    fun expiryMs(token: String?): Long? {
        if (token == null) return null
        // The payload is the second dot-separated segment; a token without a dot yields null.
        val payload = token.split('.').getOrNull(1) ?: return null
        return try {
            // Padding is optional because JWT segments are normally unpadded.
            val bytes = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payload)
            val claims = Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject
            // A missing or non-integer exp yields null.
            val exp = claims?.get("exp")?.jsonPrimitive?.longOrNull
            // exp is in seconds, e.g. 100 becomes 100000 ms.
            exp?.times(1000L)
        } catch (_: Exception) {
            // Any decode or parse failure yields null, which bearer treats as no expiry.
            null
        }
    }
}
