package my.jalvotix.shared.guidance

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.indexAt
import my.jalvotix.shared.geo.project
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Junctions along the route: reading them, placing them on the line and counting them before a turn.
 */
object Junctions {
    /**
     * The number's sign gives the side: below zero is left, above is right, and zero has no side.
     * turnSide keeps only the sign and the kind.
     */
    private val KIND: Map<String, Pair<Double, String>> = mapOf(
        "left" to Pair(
            -1.0,
            "turn"
        ), "slightLeft" to Pair(-0.5, "turn"), "sharpLeft" to Pair(-1.4, "turn"),
        "right" to Pair(
            1.0,
            "turn"
        ), "slightRight" to Pair(0.5, "turn"), "sharpRight" to Pair(1.4, "turn"),
        "keepLeft" to Pair(
            -0.4,
            "fork"
        ), "keepRight" to Pair(0.4, "fork"), "keepStraight" to Pair(0.0, "fork"),
        "exitLeft" to Pair(
            -0.5,
            "exit"
        ), "exitRight" to Pair(0.5, "exit"),
        "rampLeft" to Pair(
            -0.5,
            "exit"
        ), "rampRight" to Pair(0.5, "exit"), "rampStraight" to Pair(0.0, "exit"),
        "merge" to Pair(
            0.0,
            "merge"
        ), "uturn" to Pair(1.6, "uturn"),
        "roundabout" to Pair(
            0.6,
            "roundabout"
        ), "roundaboutExit" to Pair(0.6, "roundabout"),
    )

    const val LOAD_METERS = 1400.0
    /** The ladder is shown for at most this many junctions up to the turn. */
    const val MAX_NTH = 6
    /** How far, in metres, a junction may lie off the line and still be placed on it. */
    private const val MAX_OFFSET = 30.0
    /** Junctions within this many metres of the turn are the turn itself. */
    private const val SAME_PLACE = 30.0

    private fun readDouble(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.let { it.content.toDoubleOrNull() }

    /** A count rounded and capped at 9; 0 when absent or negative. */
    private fun readCount(o: JsonObject, k: String): Int {
        val n = readDouble(o, k)
        // Written as !(n >= 0.0) so that NaN also gives 0. Example: 12 is capped to 9.
        return if (n == null || !(n >= 0.0)) 0 else minOf(9, n.roundToInt())
    }

    /**
     * Counts the junctions on the turn's side between here and the turn and builds the ladder for them.
     * Null when the manoeuvre is not a turn, fork or exit to one side, or when the ladder would have more
     * than eight rungs up to the turn.
     */
    fun analyse(
        items: List<JunctionItem>?, type: Int?,
        /** The turn's place along the route, metres. */
        at: Double,
        /** Where you are now along the route, metres. */
        along: Double,
        /** Where counting may start; [along] when null or not finite. */
        from: Double?,
    ): JunctionAnalysis? {
        val turn = turnSide(type) ?: return null
        if (items == null || !at.isFinite() || !along.isFinite()) return null
        val side = turn.first
        // [along] may be given as a start, so junctions already passed can still be counted and
        // shown as passed.
        val start = from?.takeIf { it.isFinite() } ?: along
        // Junctions more than 800 m before the turn are not counted.
        val earliest = max(start, at - 800)

        // The junctions on the turn's side before it, leaving out the one at the turn itself.
        val waypoints = items.filter { it.on(side) && it.at >= earliest && it.at < at - SAME_PLACE }
        // The junction nearest the turn within SAME_PLACE, on either side. Only its signal is
        // used.
        val turnAt = items.filter { abs(it.at - at) <= SAME_PLACE }
            .minByOrNull { abs(it.at - at) }
        // take(2) keeps the first two in list order, which are the nearest only when items are
        // sorted by at, as locate returns them.
        val after = items.filter { it.on(side) && it.at > at + SAME_PLACE && it.at <= at + AFTER_METERS + SAME_PLACE }
            .take(2)

        // Junctions more than 6 m ahead, plus the turn. Example: three waypoints with one passed
        // gives n = 3.
        val n = waypoints.count { it.at > along + 6 } + 1
        if (waypoints.size + 1 > 8) { // At most eight rungs up to and including the turn.
            return null
        }

        // Passed and coming junctions, then the turn, then up to two junctions after it.
        val ladder = waypoints.mapIndexed { i, j ->
            LadderStep(i + 1, if (j.at <= along + 6) "passed" else "next", j.signal)
        } + LadderStep(
            waypoints.size + 1, "target",
            turnAt?.signal == true
        ) + after.mapIndexed { i, j -> LadderStep(waypoints.size + 2 + i, "after", j.signal) }

        // A signal still ahead before the turn.
        val signalKnown = items.any { it.signal && it.at > along + 6 && it.at < at - SAME_PLACE }
        // "at" wins over "after". "after" needs a signal still ahead and the turn being at least
        // the second junction.
        val signal = if (turnAt?.signal == true) "at" else if (signalKnown && n >= 2) "after" else null

        // && binds tighter than ||. With n of 1, the ladder is shown only when a junction follows
        // within 120 m. The filter above allows up to 150 m, so this drops the ones in between.
        val show = n <= MAX_NTH && (n >= 2 || after.isNotEmpty() && after[0].at - at <= AFTER_METERS)
        return JunctionAnalysis(
            side, turn.second,
            n, ladder, signal, show
        )
    }

    /** The count to speak, or null unless the ladder is shown and the turn is the second junction or later. */
    fun spoken(a: JunctionAnalysis?): JunctionCount? {
        if (a == null) return null
        return if (!a.show || a.nth < 2) null else JunctionCount(
            a.nth,
            a.side,
            a.signal
        )
    }

    /** Places the junctions on the line, dropping those too far off it, sorted by distance along it. */
    fun locate(items: List<JunctionItem>, line: Line): List<JunctionItem> {
        val out = ArrayList<JunctionItem>()
        // Each projection starts from the index of the last placed junction.
        var from = 0
        for (it in items) {
            val p = project(line, LatLon(it.lat, it.lon), from)
            if (p.offset > MAX_OFFSET) continue
            // Only a placed junction moves the start. One dropped for its offset leaves it
            // unchanged.
            from = p.index
            out.add(it.copy(at = p.distanceAlong))
        }
        // Sorting gives order along the line whatever the input order, which analyse's take(2)
        // relies on.
        return out.sortedBy { it.at }
    }

    /**
     * Reads the "junctions" array of a JSON text. Entries without a valid lat and lon are skipped, and text
     * that cannot be read gives an empty list.
     */
    fun read(text: String): List<JunctionItem> {
        return try {
            val o = Json.parseToJsonElement(text).jsonObject
            (o["junctions"] as? JsonArray ?: emptyList()).mapNotNull {
                val node = it as? JsonObject ?: return@mapNotNull null
                // An out-of-range lat or lon drops the entry, the same as a missing one.
                val lat = readDouble(node, "lat")?.takeIf { abs(it) <= 90.0 }
                val lon = readDouble(node, "lon")?.takeIf { abs(it) <= 180.0 }
                if (lat == null || lon == null) return@mapNotNull null
                JunctionItem(
                    lat,
                    lon,
                    readCount(node, "left"),
                    readCount(
                        node,
                        "right"
                    ),
                    readCount(node, "ahead"),
                    (node["signal"] as? JsonPrimitive)?.booleanOrNull == true,
                )
            }
        } catch (e: Exception) {
            // Any failure in parsing gives an empty list, so callers cannot tell bad text from no
            // junctions.
            emptyList()
        }
    }

    /** The line's points covering [from] to [to] metres, one point past the end; empty when the span is empty. */
    fun stretch(line: Line, from: Double, to: Double): List<LatLon> {
        val a = max(0.0, from)
        val b = min(line.total, to)
        if (b <= a) return emptyList()
        val first = indexAt(line, a)
        // One point past b, so the segment that holds b is whole. It is capped at the last point
        // of the line.
        val last = min(line.points.size - 1, indexAt(line, b) + 1)
        return line.points.subList(first, last + 1).toList()
    }

    /** The side and kind ("turn", "fork" or "exit") of a manoeuvre, or null when it has no side or another kind. */
    fun turnSide(type: Int?): Pair<String, String>? {
        val turn = KIND[maneuverName(type)] ?: return null
        val bend = turn.first
        val kind = turn.second
        // keepStraight, rampStraight and merge have zero bend and give null. uturn and roundabout
        // give null by their kind.
        return if (bend == 0.0 || kind !in listOf(
                "turn",
                "fork",
                "exit"
            )
        ) null else Pair(
            if (bend < 0) "left" else "right",
            kind
        )
    }

    const val SHOW_METERS = 600.0

    /** How far past the turn, in metres, a junction still counts as after it. */
    const val AFTER_METERS = 120.0
}
