package my.jalvotix.shared.i18n

/**
 * Resolve text from one table, falling back to a second one and then to the key itself.
 */
class Translator(
    private val table: Map<String, String>,
    private val fallback: Map<String, String>,
) {
    /** Whether [key] has text in either the chosen table or the fallback. */
    fun has(key: String): Boolean = key in table || key in fallback

    operator fun invoke(key: String, values: Map<String, Any> = emptyMap()): String {
        // A key missing from the chosen table uses the English text, and failing that shows the
        // key itself instead of throwing.
        val template = table[key] ?: fallback[key] ?: key
        // Placeholders are filled even when the key itself is returned.
        return format(template, values)
    }

    companion object {
        fun forLanguage(language: String): Translator {
            // An unsupported language falls back to English, so both tables are then the English
            // one.
            val known = language.takeIf { it in LANGUAGES } ?: "en"
            return Translator(GeneratedTexts.table(known), GeneratedTexts.table("en"))
        }

        /** A translator over the given tables. */
        fun of(table: Map<String, String>, fallback: Map<String, String> = emptyMap()): Translator =
            Translator(table, fallback)
    }
}
