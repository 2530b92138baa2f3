package my.jalvotix.shared.guidance

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

import my.jalvotix.shared.i18n.Translator

private val MANEUVERS: Map<Int, Pair<String, TurnIcon>> = mapOf(
  1 to ("start" to TurnIcon.STRAIGHT),
  2 to ("start" to TurnIcon.STRAIGHT),
  3 to ("start" to TurnIcon.STRAIGHT),
  4 to ("destination" to TurnIcon.DESTINATION),
  5 to ("destinationRight" to TurnIcon.DESTINATION),
  6 to ("destinationLeft" to TurnIcon.DESTINATION),
  7 to ("becomes" to TurnIcon.STRAIGHT),
  8 to ("continue" to TurnIcon.STRAIGHT),
  9 to ("slightRight" to TurnIcon.SLIGHT_RIGHT),
  10 to ("right" to TurnIcon.RIGHT),
  11 to ("sharpRight" to TurnIcon.SHARP_RIGHT),
  12 to ("uturn" to TurnIcon.UTURN),
  13 to ("uturn" to TurnIcon.UTURN),
  14 to ("sharpLeft" to TurnIcon.SHARP_LEFT),
  15 to ("left" to TurnIcon.LEFT),
  16 to ("slightLeft" to TurnIcon.SLIGHT_LEFT),
  17 to ("rampStraight" to TurnIcon.STRAIGHT),
  18 to ("rampRight" to TurnIcon.SLIGHT_RIGHT),
  19 to ("rampLeft" to TurnIcon.SLIGHT_LEFT),
  20 to ("exitRight" to TurnIcon.SLIGHT_RIGHT),
  21 to ("exitLeft" to TurnIcon.SLIGHT_LEFT),
  22 to ("keepStraight" to TurnIcon.STRAIGHT),
  23 to ("keepRight" to TurnIcon.SLIGHT_RIGHT),
  24 to ("keepLeft" to TurnIcon.SLIGHT_LEFT),
  25 to ("merge" to TurnIcon.STRAIGHT),
  26 to ("roundabout" to TurnIcon.ROUNDABOUT),
  27 to ("roundaboutExit" to TurnIcon.STRAIGHT),
  28 to ("ferry" to TurnIcon.STRAIGHT),
  29 to ("ferry" to TurnIcon.STRAIGHT),
  30 to ("transit" to TurnIcon.TRANSIT),
  31 to ("transitTransfer" to TurnIcon.TRANSIT),
  32 to ("transitRemain" to TurnIcon.TRANSIT),
  33 to ("connStart" to TurnIcon.STRAIGHT),
  34 to ("connTransfer" to TurnIcon.STRAIGHT),
  35 to ("connEnd" to TurnIcon.STRAIGHT),
  36 to ("connEnd" to TurnIcon.STRAIGHT),
)

/** Maneuver names that get the nth-junction phrasing, mapped to the side they turn to. */
private val NTH_SIDE = mapOf(
  "right" to "right", "slightRight" to "right", "sharpRight" to "right",
  "left" to "left", "slightLeft" to "left", "sharpLeft" to "left",
)

/**
 * Instruction text and icon for one maneuver, in the [Translator]'s language, built from the
 * translator's `m.*` keys.
 */
fun describe(m: InstructionInput, t: Translator): Instruction {
  // Unknown or null maneuver types fall back to "continue" with a straight icon, so every type
  // yields an instruction.
  val (key, icon) = MANEUVERS[m.type] ?: ("continue" to TurnIcon.STRAIGHT)
  val street = m.streetNames.firstOrNull()?.takeIf { it.isNotEmpty() }

  // "Take the 3rd right …", used only when an ordinal for the count exists in the catalog.
  val nthKey = NTH_SIDE[key]
  val junction = m.junction
  // The first junction (nth 1) keeps the ordinary phrasing. Counts without an `ord.*` entry fall
  // through to the ordinary phrasing below.
  if (nthKey != null && junction != null && junction.nth >= 2) {
    val ordinalKey = "ord.${junction.nth}"
    if (t.has(ordinalKey)) {
      val ordinal = t(ordinalKey)
      val nthStreetKey = "m.nth.$nthKey.street"
      // Both the street name and a street variant in the catalog are required. Otherwise the plain
      // nth text is used.
      val text = if (street != null && t.has(nthStreetKey))
        t(nthStreetKey, mapOf("nth" to ordinal, "street" to street))
      else
        t("m.nth.$nthKey", mapOf("nth" to ordinal))
      // A traffic light at or before the junction is added as a landmark.
      val landmark = when (junction.signal) {
        "after" -> t("m.nth.light.after")
        "at" -> t("m.nth.light.at")
        else -> null
      }
      if (landmark != null) {
        return Instruction(t("m.nth.with", mapOf("text" to text, "light" to landmark)), icon)
      }
      return Instruction(text, icon)
    }
  }

  if (key == "roundabout") {
    val exit = m.roundaboutExit
    // A missing or zero exit number gives the generic roundabout text.
    val text = if (exit != null && exit > 0) t("m.roundabout", mapOf("exit" to exit)) else t("m.roundabout.generic")
    return Instruction(text, icon)
  }

  if (key == "transitTransfer" || key == "transitRemain" || key == "transit") {
    val transit = m.transit
    if (transit == null) return Instruction(t("m.transitGeneric"), icon)
    // Absent headsign, stops or origin are passed as "" or 0, so every placeholder has a value.
    val transitKey = if (transit.headsign != null) "m.${key}.to" else "m.$key"
    return Instruction(
      t(transitKey, mapOf("line" to transit.line, "headsign" to (transit.headsign ?: ""),
        "stops" to (transit.stops ?: 0), "from" to (transit.from ?: ""))),
      icon,
    )
  }

  if (street != null) {
    val skey = "m.$key.street"
    // Without a street variant in the catalog, the plain text below is used.
    if (t.has(skey)) return Instruction(t(skey, mapOf("street" to street)), icon)
  }
  return Instruction(t("m.$key"), icon)
}

/** Distance text: 10 m steps up to 200 m, 50 m steps below 1 km, then km with one decimal below 10 km. */
fun formatDistance(meters: Double, t: Translator): String {
  // NaN, infinite or negative distances give an empty string.
  if (!meters.isFinite() || meters < 0.0) return ""
  return if (meters < 1000.0) {
    // 187 m gives step 10 and round(18.7)=19, so "190 m". 437 m gives step 50 and round(8.74)=9,
    // so "450 m". 3 m rounds to 0 and is raised to "10 m".
    val step = if (meters > 200.0) 50 else 10
    "${max(step, jsRound(meters / step) * step)} ${t("unit.m")}"
  } else {
    // 1234 m gives "1.2 km". 12500 m gives round(12.5), so "13 km".
    val km = meters / 1000.0
    "${if (km < 10) oneDecimal(km) else jsRound(km).toString()} ${t("unit.km")}"
  }
}

/** Clock time as HH:MM, both parts zero-padded. */
fun formatClock(hour: Int, minute: Int): String =
  "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"

/** Duration text: minutes below one hour, else hours with zero-padded remaining minutes. */
fun formatDuration(seconds: Double, t: Translator): String {
  // At least one minute is shown. 3900 s gives 65 min, so "1 h 05 min".
  val totalMinutes = max(1, jsRound(seconds / 60.0))
  if (totalMinutes < 60) return "$totalMinutes ${t("unit.min")}"
  val h = totalMinutes / 60
  val minutes = totalMinutes % 60
  return if (minutes == 0) "$h ${t("unit.h")}" else "$h ${t("unit.h")} ${minutes.toString().padStart(2, '0')} ${t("unit.min")}"
}

/** Rounds half up, like JavaScript's Math.round. */
private fun jsRound(x: Double): Int = floor(x + 0.5).toInt()

/**
 * Expects x ≥ 0. 1.25 gives 13, so "1.3".
 */
private fun oneDecimal(x: Double): String {
  val n = (x * 10.0).roundToInt()
  return "${n / 10}.${n % 10}"
}

/** Maneuver name for [type] (e.g. "right", "uturn"), "continue" when unknown. */
fun maneuverName(type: Int?): String =
  MANEUVERS[type]?.first ?: "continue"
