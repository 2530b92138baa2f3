package my.jalvotix.shared.guidance

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.Line
import my.jalvotix.shared.geo.haversine
import my.jalvotix.shared.geo.project

/** Incident kinds, parsing, and matching incidents against a route. */
public object Incidents {
    /**
     * Both parse and onRoute drop incidents whose kind is not in this list.
     */
    public val KINDS: List<String> = listOf(
        "crash", "stopped-vehicle", "hazard", "flood", "road-closed",
        "heavy-traffic", "police", "signal-fault", "roadwork",
    )

    /** Display text key per kind; callers localise. */
    public val KIND_TEXT: Map<String, String> = mapOf(
        "crash" to "incident.kind.crash",
        "stopped-vehicle" to "incident.kind.stopped",
        "hazard" to "incident.kind.hazard",
        "flood" to "incident.kind.flood",
        "road-closed" to "incident.kind.closed",
        "heavy-traffic" to "incident.kind.traffic",
        "police" to "incident.kind.police",
        "signal-fault" to "incident.kind.signal",
        "roadwork" to "incident.kind.roadwork",
    )

    /**
     * Null is never in KINDS, so a missing kind is rejected.
     */
    public fun isKind(kind: String?): Boolean = kind in KINDS

    /**
     * Parses an incidents JSON payload. Entries without an id, with an unknown
     * kind or with non-finite coordinates are skipped; bad input gives an empty list.
     */
    public fun parse(text: String): List<Incident> = try {
        // A root that is not an object throws here and ends in the empty list below.
        val root = Json.parseToJsonElement(text).jsonObject
        (root["incidents"] as? JsonArray ?: emptyList())
            .mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // JSON null gives null; a numeric id such as 42 becomes "42".
                fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
                // Quoted numbers such as "1.5" parse too; anything else gives null and the entry
                // is skipped.
                fun number(k: String) = (o[k] as? JsonPrimitive)?.doubleOrNull
                // A missing or non-boolean value counts as false.
                fun flag(k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull ?: false
                Incident(
                    id = s("id") ?: return@mapNotNull null,
                    kind = s("kind")?.takeIf(::isKind) ?: return@mapNotNull null,
                    lat = number("lat")?.takeIf { it.isFinite() } ?: return@mapNotNull null,
                    lon = number("lon")?.takeIf { it.isFinite() } ?: return@mapNotNull null,
                    state = s("state") ?: "Pending",
                    mine = flag("mine"),
                    voted = flag("voted"),
                )
            }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Incidents within [maxOffset] metres of the route, each with its
     * along-route distance.
     */
    public fun onRoute(
        line: Line?, incidents: List<Incident>?,
        maxOffset: Double = 200.0
    ): List<RoutedIncident> {
        val r = line ?: return emptyList()
        // An empty route cannot be projected onto.
        if (r.points.isEmpty() || incidents == null) return emptyList()
        return incidents
            .filter { isKind(it.kind) && it.lat.isFinite() && it.lon.isFinite() }
            .mapNotNull { inc ->
                val p = project(r, LatLon(inc.lat, inc.lon), 0)
                // A NaN offset fails this comparison, so such an incident is dropped.
                if (p.offset <= maxOffset) RoutedIncident(inc, p.distanceAlong, p.offset) else null
            }
    }

    /** Ahead incidents within [maxMeters], nearest-first; 60 m of "just passed" allowance. */
    public fun ahead(
        routed: List<RoutedIncident>, along: Double,
        maxMeters: Double = 3000.0, behind: Double = 60.0
    ): List<IncidentAhead> = routed
        .map { IncidentAhead(it, it.along - along) }
        .filter { it.distance >= -behind && it.distance <= maxMeters }
        .sortedBy { it.distance }

    /**
     * Picks the first incident to ask the rider about: not their own, not yet
     * voted on and not in [voted], between [behind] m behind and [reach] m ahead
     * along the route, and within [radius] m of [fix]. Null without a fix.
     */
    public fun pickPrompt(
        list: List<IncidentAhead>, voted: Set<String>, fix: LatLon?,
        radius: Double = 250.0,
        reach: Double = 150.0,
        behind: Double = 60.0
    ): IncidentAhead? {
        val f = fix ?: return null
        for (entry in list) {
            val inc = entry.incident
            if (inc.mine || inc.voted || inc.id in voted) continue
            // Written negated so a NaN distance fails the test and the entry is skipped; a plain
            // `distance > reach` would let NaN through.
            if (!(entry.distance <= reach)) continue
            // Negated for the same reason: NaN never passes.
            if (!(entry.distance >= -behind)) continue
            // With nearest-first input from ahead, the nearest match wins. Example: rider at 1000
            // m, incident at 950 m gives distance -50, still inside the 60 m allowance.
            if (haversine(f, LatLon(inc.lat, inc.lon)) <= radius) return entry
        }
        return null
    }

    /** First Active incident ahead within [within] m that is not the rider's own and not yet announced. */
    public fun pickWarning(
        list: List<IncidentAhead>, announced: Set<String>,
        within: Double = 700.0
    ): IncidentAhead? = list.firstOrNull { entry ->
        entry.incident.state == "Active" && !entry.incident.mine
            && entry.distance in 0.0..within && entry.incident.id !in announced
    }
}
