package my.jalvotix.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// Parses JSON text; returns null if parsing fails.
internal object JsonText {
    fun parse(text: String): JsonElement? = try {
        // Any Exception thrown while parsing is caught, not only syntax errors; callers receive
        // null.
        Json.parseToJsonElement(text)
    } catch (e: Exception) {
        null
    }
}
