package my.jalvotix.shared.i18n

import java.util.Locale

/** Languages the user can choose. */
val LANGUAGES: List<String> = listOf("en", "ms", "zh", "ta")

/** `{name}` placeholders. */
private val PLACEHOLDER = Regex("""\{(\w+)\}""")

/**
 * Substitute `{placeholder}`s into a message, if any appear. A placeholder with no value passed
 * in is left intact.
 */
fun format(template: String, values: Map<String, Any> = emptyMap()): String = template.replace(PLACEHOLDER) { match ->
    val key = match.groupValues[1]
    // Membership is tested rather than relying on the lookup, so only an absent key leaves the
    // placeholder as written. Example: "{n} trips" with n=3 gives "3 trips"; with no n it stays
    // "{n} trips".
    if (key in values) values[key].toString() else match.value
}

/**
 * Choose the language to show in, given what the user asked for in Settings. A supported choice
 * wins; otherwise the phone's own preference order is tried. Never a language the app has no
 * text for: when nothing matches, the answer is English.
 */
fun pickLanguage(requested: String?, phoneLanguages: List<String> = emptyList()): String {
    // The Settings choice goes first so it wins; a null choice is skipped and the phone's order
    // alone decides.
    val candidates = listOfNotNull(requested) + phoneLanguages
    // Our tags are language-only; a phone hands us BCP-47 or platform codes ("ta-MY",
    // "zh-Hans-CN", "en_GB") and its first preference should still settle the question.
    val normalised = candidates.map { it.lowercase(Locale.ROOT).substringBefore('-').substringBefore('_') }
    // Example: requested "fr" with phone ["zh-Hans-CN"] gives "zh"; with no match, or an empty
    // list, the result is "en".
    return normalised.firstOrNull { it in LANGUAGES } ?: "en"
}
