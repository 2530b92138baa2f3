package my.jalvotix.shared.guidance

import kotlin.math.floor
import my.jalvotix.shared.i18n.Translator

internal val DESTINATION = setOf(4, 5, 6) // maneuver types never chained with "then"

/** Round half up. */
private fun roundHalfUp(x: Double): Int = floor(x + 0.5).toInt()

/** Lowercase the first letter so an instruction can follow "in 200 meters". */
fun lowerFirst(text: String): String =
    if (text.length >= 2 && text[0] in 'A'..'Z' && text[1] in 'a'..'z') text[0].lowercaseChar() + text.substring(1) else text

/** Distance as spoken: metres rounded to 50 under 1 km, else kilometres (half steps under 10 km). */
fun spokenDistance(meters: Double, t: Translator): String {
    if (!meters.isFinite() || meters < 0) return ""
    if (meters < 1000) {
        // Example: 20 m gives 50 (the minimum), 620 gives 600, and 980 rounds to 1000, which is
        // spoken as 1 km.
        val r = maxOf(50, roundHalfUp(meters / 50.0) * 50)
        return if (r >= 1000) "1 ${t("voice.unit.km1")}" else "$r ${t("voice.unit.m")}"
    }
    val km = meters / 1000.0
    // Example: 2.3 km gives 2.5, 2.2 gives 2, and 12.6 gives 13.
    val v = if (km < 10) roundHalfUp(km * 2.0) / 2.0 else roundHalfUp(km).toDouble()
    // Whole values print without ".0", so 9.9 km is spoken as "10".
    val s = if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
    return "$s ${if (s == "1") t("voice.unit.km1") else t("voice.unit.km")}"
}

/** Duration as spoken: minutes, or hours + minutes. */
fun spokenDuration(seconds: Double, t: Translator): String {
    // Anything under 30 s still counts as 1 minute; 90 minutes becomes 1 h 30 min.
    val total = maxOf(1, roundHalfUp(seconds / 60.0))
    if (total < 60) return spokenDurationMin(t, total)
    val h = total / 60
    val m = total % 60
    val hoursText = "$h ${if (h == 1) t("voice.unit.h1") else t("voice.unit.h")}"
    return if (m == 0) hoursText else "$hoursText ${spokenDurationMin(t, m)}"
}

private fun spokenDurationMin(t: Translator, n: Int): String =
    "$n ${if (n == 1) t("voice.unit.min1") else t("voice.unit.min")}"

/**
 * Announcement distances in metres, scaled with speed: the advance warning about 40 s ahead
 * (450–1600 m), the immediate instruction about 9 s ahead (90–250 m).
 */
fun voiceThresholds(speedMps: Double?): VoiceThresholds {
    // A null, non-finite or negative speed falls back to the minimums of 450 and 90 m. Example: 20
    // m/s gives 800 and 180 m.
    val speed = if (speedMps != null && speedMps.isFinite()) maxOf(0.0, speedMps) else 0.0
    return VoiceThresholds(
        advance = (speed * 40).coerceIn(450.0, 1600.0),
        now = (speed * 9).coerceIn(90.0, 250.0),
    )
}
