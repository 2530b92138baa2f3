package my.jalvotix.shared.guidance

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Extra reply fields are ignored and loosely formed JSON is accepted rather than failing.
 */
private val json = Json { ignoreUnknownKeys = true; isLenient = true }

/** Parse a raw routing reply, failing as guidance's own error rather than the JSON library's. */
fun parseRouteReply(text: String): RouteReply = try {
    json.decodeFromString(RouteReply.serializer(), text)
} catch (e: SerializationException) {
    // Callers catch IllegalArgumentException to treat an unreadable reply as no route.
    throw IllegalArgumentException("Not a route reply: ${e.message}", e)
}
