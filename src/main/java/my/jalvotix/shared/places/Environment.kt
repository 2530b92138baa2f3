/*
 * Turns a place-conditions JSON body into localised display data. place parses the top-level
 * object and passes its weather, air and warnings sections to weatherCard, airCard and
 * warningLines. Each of these reads fields through the num and str helpers and skips anything
 * malformed. Labels come from the supplied Translator, using keys from the three code maps, and
 * warning end times are formatted by the caller's clock function. The object keeps no mutable
 * state.
 */
package my.jalvotix.shared.places

import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import my.jalvotix.shared.i18n.Translator

/**
 * Place-conditions card. Pure: turns the place-conditions JSON into ready,
 * already-localised display lines. The condition/category is a code
 * (`cond.*`/`air.*` via the translator); weather, air and warnings are each
 * parsed independently.
 */
object Environment {
    // Weather `condition` codes → translation key.
    val CONDITION_TEXT = mapOf(
        "clear" to "cond.clear", "partly-cloudy" to "cond.partly", "cloudy" to "cond.cloudy",
        "fog" to "cond.fog", "haze" to "cond.haze", "dry" to "cond.dry",
        "drizzle" to "cond.drizzle", "showers" to "cond.showers",
        "rain" to "cond.rain", "thunderstorm" to "cond.storm",
    )

    // Air `category` codes → translation key.
    val AIR_TEXT = mapOf(
        "good" to "air.good", "moderate" to "air.moderate", "sensitive" to "air.sensitive",
        "unhealthy" to "air.unhealthy", "very-unhealthy" to "air.very", "hazardous" to "air.hazardous",
    )

    // `source` codes → translation key.
    val SOURCE_TEXT = mapOf("met" to "source.met", "waqi" to "source.waqi", "sensor" to "source.sensor")

    /**
     * Accepts both JSON numbers and numeric strings, so "21.5" and 21.5 both give 21.5;
     * non-numeric content gives null.
     */
    private fun JsonObject.num(k: String): Double? =
        (this[k] as? JsonPrimitive)?.let {
            // A string such as "NaN" or "Infinity" parses to a non-finite value, which is dropped
            // here.
            it.content.toDoubleOrNull()?.takeIf { n -> n.isFinite() }
        }
    /**
     * Only string primitives count, so a numeric value or JSON null under the key gives null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Parse a place-conditions body into localised lines; null when the
     * body is unparseable or carries no card at all. Keys are
     * `{weather,air,warnings}`.
     */
    fun place(text: String, language: String, t: Translator, clock: (String) -> String): PlaceConditions? {
        // Malformed JSON, or a top level that is not an object (jsonObject throws), is caught
        // below and yields null.
        return try {
            val obj = Json.parseToJsonElement(text).jsonObject
            // A section that is missing or is not an object is passed as null, and its builder
            // returns null for it.
            val weather = weatherCard(obj["weather"] as? JsonObject, t)
            val air = airCard(obj["air"] as? JsonObject, t)
            val warnings = warningLines(obj["warnings"] as? JsonArray, language, t, clock)

            // The result is non-null when at least one section produced output.
            if (weather == null && air == null && warnings.isEmpty()) null
            else PlaceConditions(weather, air, warnings)
        } catch (e: Exception) {
            null
        }
    }

    fun warningLines(list: JsonArray?, language: String, t: Translator, clock: (String) -> String): List<WarningLine> {
        // Malay title and text are used only for "ms"; every other language gets the English
        // fields.
        val isBm = language == "ms"
        return (list ?: emptyList<JsonElement>()).mapNotNull { raw ->
            val w = raw as? JsonObject ?: return@mapNotNull null
            // Entries without a string titleEn are skipped entirely.
            val key = w.str("titleEn") ?: return@mapNotNull null   // English title doubles as fallback id and title
            // A missing "to" gives an empty string both to clock and to the to field.
            WarningLine(
                id = w.str("id") ?: key,
                title = (if (isBm) w.str("titleBm") else null) ?: key,
                until = t("warn.until", mapOf("time" to clock(w.str("to") ?: ""))),
                text = (if (isBm) w.str("textBm") else null)
                    ?: w.str("textEn") ?: "",
                to = w.str("to") ?: "",
            )
        }
    }

    fun airCard(a: JsonObject?, t: Translator): AirCard? {
        a ?: return null
        // An unknown or absent category drops the whole air card, even when aqi or pm25 are
        // present.
        val category = a.str("category")?.let { AIR_TEXT[it] } ?: return null
        val aqi = a.num("aqi")
        val parts = buildList {
            aqi?.let { add(t("air.aqi", mapOf("value" to it.roundToInt()))) }
            // Details list AQI first, then PM2.5, each rounded to a whole number, e.g. 41.6 → 42.
            a.num("pm25")?.let { add(t("air.pm25", mapOf("value" to it.roundToInt()))) }
        }
        // Keeps trimmed, non-blank string entries only: [" A ", "", 3] → ["A"].
        val credits = (a["credits"] as? JsonArray ?: emptyList<JsonElement>())
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim().orEmpty().ifEmpty { null } }
        return AirCard(
            band = a.str("category") ?: "",
            label = t(category),
            aqiText = aqi?.let { t("air.aqi", mapOf("value" to it.roundToInt())) },
            details = parts,
            sourceKey = SOURCE_TEXT[a.str("source")],
            place = a.str("place"),
            credits = credits,
        )
    }

    fun weatherCard(w: JsonObject?, t: Translator): WeatherCard? {
        w ?: return null
        val code = w.str("condition") ?: ""
        // A known code is translated; otherwise the raw summary is used, otherwise an empty
        // string.
        val conditionText = CONDITION_TEXT[code]?.let { t(it) } ?: w.str("summary") ?: ""
        val temp = w.num("temperatureC")
        val minC = w.num("minC"); val maxC = w.num("maxC")
        // The current temperature is preferred, and the min/max range is the headline only when it
        // is missing.
        val tempText = when {
            temp != null -> t("weather.temp", mapOf("value" to temp.roundToInt()))
            minC != null && maxC != null -> t("weather.range", mapOf("min" to minC.roundToInt(), "max" to maxC.roundToInt()))
            else -> ""
        }
        val detail = buildList {
            // The range goes into details only when the headline already shows the current
            // temperature, so it never appears twice.
            if (temp != null && minC != null && maxC != null) add(t("weather.range", mapOf("min" to minC.roundToInt(), "max" to maxC.roundToInt())))
            // Rounded to one decimal: 2.46 → 24.6 → 25 → "2.5". Zero and negative rates are
            // omitted.
            w.num("rainMmH")?.takeIf { it > 0 }?.let { add(t("weather.rain", mapOf("value" to (((it * 10).roundToInt() / 10.0).toString())))) }
            w.num("windKmH")?.let { add(t("weather.wind", mapOf("value" to it.roundToInt()))) }
            w.num("humidityPct")?.let { add(t("weather.humidity", mapOf("value" to it.roundToInt()))) }
        }
        // Without a condition or a temperature, the card is dropped even if wind or humidity
        // exist.
        if (conditionText.isEmpty() && tempText.isEmpty()) return null
        return WeatherCard(
            code,
            tempText,
            conditionText,
            detail,
            SOURCE_TEXT[w.str("source")],
            w.str("place"),
        )
    }
}
