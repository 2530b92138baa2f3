package my.jalvotix.shared.guidance

import my.jalvotix.shared.i18n.Translator

/**
 * The announcer: watches a live GuidancePicture and decides what to say — pure logic, returns
 * the phrase or null; the caller speaks whatever comes out.
 *
 *  – once per manoeuvre at two stages: an advance warning ("In 450 meters, …") and the
 *    instruction itself when the turn is close, followed by "then …" when the next one
 *    comes within 250 m; destination turns skip the advance warning
 *  – "You've arrived" on destination, "Rerouting" once whenever the driver leaves the route
 */
class VoicePlanner(private val t: Translator) {
    /** Departure line: route distance and duration. */
    fun intro(route: PreparedRoute): String =
        t("voice.route", mapOf("distance" to spokenDistance(route.meters, t), "duration" to spokenDuration(route.seconds, t)))

    /** A sample announcement for previewing the voice. */
    fun sample(): String =
        t("voice.in", mapOf(
            "distance" to spokenDistance(500.0, t),
            "instruction" to lowerFirst(describe(InstructionInput(10, listOf("Jalan Ampang")), t).text),
        ))

    /**
     * A stage only ever rises, so each stage is spoken at most once per manoeuvre index.
     */
    private val stages = HashMap<Int, Int>() // maneuver → highest stage spoken (1 advance, 2 now)
    private var arrivedSaid = false
    private var offRouteSaid = false

    fun say(p: GuidancePicture, route: PreparedRoute, speedMps: Double?, junction: JunctionCount? = null): String? {
        if (p.state == DriveState.ARRIVED) {
            if (arrivedSaid) return null
            arrivedSaid = true
            return t("arrived")
        }
        if (p.state == DriveState.OFF_ROUTE) {
            if (offRouteSaid) return null
            offRouteSaid = true
            return t("voice.rerouting")
        }
        // Cleared while on route, so a later departure from it is announced again.
        offRouteSaid = false
        val m = route.maneuvers.getOrNull(p.nextIndex) ?: return null
        // Nothing is said for the first manoeuvre while less than 1 m from it.
        if (p.nextIndex == 0 && p.metersToNext < 1) return null
        val stage = stages.getOrDefault(p.nextIndex, 0)
        val (advance, now) = voiceThresholds(speedMps)
        val d = p.metersToNext
        val body = describe(m.toInput(junction), t).text
        return when {
            // Also taken from stage 0, so a jump past both thresholds between calls gives only the
            // instruction, never a late advance warning.
            d <= now && stage < 2 -> {
                stages[p.nextIndex] = 2
                if (m.type in DESTINATION) arrivedSaid = true // arrival already announced
                val next = route.maneuvers.getOrNull(p.nextIndex + 1)
                // Chains only when the next manoeuvre is under 250 m further along the route and
                // is not one of the destination types.
                if (next != null && next.type !in DESTINATION && next.at - m.at < 250) {
                    val then = lowerFirst(describe(next.toInput(), t).text)
                    "$body. ${t("voice.then", mapOf("instruction" to then))}"
                } else body
            }
            d <= advance && d > now && stage < 1 && m.type !in DESTINATION -> { // destination turns need no advance warning
                stages[p.nextIndex] = 1
                t("voice.in", mapOf("distance" to spokenDistance(d, t), "instruction" to lowerFirst(body)))
            }
            else -> null
        }
    }
}
