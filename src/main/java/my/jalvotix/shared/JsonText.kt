package my.jalvotix.shared

import unnamed.a92
import unnamed.c82

// Parses JSON text; returns null if parsing fails.
internal object JsonText {
    fun parse(text: String): a92? = try {
        // Any Exception thrown while parsing is caught, not only syntax errors; callers receive
        // null.
        c82.d.d(text)
    } catch (e: Exception) {
        null
    }
}
