package my.jalvotix.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import my.jalvotix.shared.places.Emergency
import my.jalvotix.shared.places.EmergencyConfig

/**
 * Every field has a default, so an empty instance is valid.
 */
data class ServiceSettings(
    val onPhoneMode: String = "off",
    val minTier: String = "mid",
    val pack: String? = null,
    val places: String? = null,
    val emergency: EmergencyConfig? = null,
)

/**
 * Fetches and parses the theme's `navigate/config.json` under the base URL. A failed request,
 * a non-2xx status or unreadable JSON surfaces as 'route.unavailable'.
 */
@Throws(RouteUnavailable::class)
suspend fun fetchServiceSettings(baseUrl: String, http: HttpClient = HttpClient()): ServiceSettings {
    val response = try {
        http.get(baseUrl.trimEnd('/') + "/navigate/config.json")
    } catch (error: Exception) {
        throw RouteUnavailable("route.unavailable", error.message)
    }
    if (!response.status.isSuccess()) {
        throw RouteUnavailable("route.unavailable", "HTTP ${response.status.value}")
    }
    return parseServiceSettings(response.bodyAsText(Charsets.UTF_8))
}

/** Parses the JSON body into ServiceSettings; a blank `places` value counts as absent, and a
 * missing `onPhoneRouting` object leaves its fields at their defaults. */
@Throws(RouteUnavailable::class)
internal fun parseServiceSettings(text: String): ServiceSettings {
    val root = try {
        // jsonObject throws when the top level is not an object, so an array or bare value is
        // reported like malformed JSON.
        Json.parseToJsonElement(text).jsonObject
    } catch (e: Exception) {
        throw RouteUnavailable("route.unavailable", "config.json could not be read")
    }
    fun text(obj: JsonObject, key: String) =
        (obj[key] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }
    // A null or blank value counts as absent, while a number or boolean is kept as its text.
    val places = (root["places"] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }?.ifBlank { null }
    val emergency = (root["emergency"] as? JsonObject)?.let { Emergency.read(it) }
    val onPhone = root["onPhoneRouting"] as? JsonObject
        ?: return ServiceSettings(places = places, emergency = emergency)
    return ServiceSettings(
        // Re-emit the enum's canonical name, not the raw JSON value.
        onPhoneMode = OnPhoneMode.parse(text(onPhone, "mode")).name.lowercase(),
        minTier = text(onPhone, "minTier") ?: "mid",
        pack = text(onPhone, "pack"),
        places = places,
        emergency = emergency,
    )
}
