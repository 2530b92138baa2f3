package my.jalvotix.shared.trips

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.decodePolyline
import my.jalvotix.shared.geo.encodePolyline
import my.jalvotix.shared.geo.haversine

/**
 * Trips as stored and backed up: the summary of a recording, its path text and the JSON form of
 * trips and points. The JSON keys are the field names of [Trip] and [TripPoint]; backups carry
 * them, so they stay fixed.
 */
object Trips {
    /** Distance, duration, ends and path of a recording; null with fewer than two points. */
    fun summarize(pts: List<TripPoint>, startedMs: Long): TripSummary? {
        if (pts.size < 2) return null
        var meters = 0.0
        for (i in 1 until pts.size) meters += haversine(LatLon(pts[i - 1].lat, pts[i - 1].lon), LatLon(pts[i].lat, pts[i].lon))
        val first = pts.first()
        val last = pts.last()
        // A point without a time ends the trip at its start.
        val endedMs = maxOf(startedMs, last.t ?: startedMs)
        return TripSummary(
            distanceM = Math.round(meters),
            durationS = (endedMs - startedMs) / 1000,
            startedMs = startedMs,
            endedMs = endedMs,
            sl = first.lat, so = first.lon, el = last.lat, eo = last.lon,
            path = encodePath(pts),
        )
    }

    fun finished(id: String, title: String?, plan: JsonElement?, summary: TripSummary): Trip =
        Trip(id, title, plan, summary.distanceM, summary.durationS, summary.startedMs, summary.endedMs, summary.sl, summary.so, summary.el, summary.eo, summary.path)

    /** The points as an encoded polyline; null when there are none. */
    fun encodePath(pts: List<TripPoint>): String? =
        if (pts.isEmpty()) null else encodePolyline(pts.map { LatLon(it.lat, it.lon) })

    /** (lat, lon) pairs of an encoded path; empty when it can't be read. */
    fun decodePath(path: String): List<Pair<Double, Double>> =
        try { decodePolyline(path).map { it.lat to it.lon } } catch (e: IllegalStateException) { emptyList() }

    fun toJson(t: Trip): JsonObject = buildJsonObject {
        put("id", t.id)
        put("title", t.title)
        put("plan", t.plan ?: JsonNull)
        put("distanceM", t.distanceM)
        put("durationS", t.durationS)
        put("startedMs", t.startedMs)
        put("endedMs", t.endedMs)
        put("sl", t.sl)
        put("so", t.so)
        put("el", t.el)
        put("eo", t.eo)
        put("path", t.path)
    }

    /** A trip from its JSON; null when it is not an object or has no id. */
    fun fromJson(e: JsonElement): Trip? {
        val o = e as? JsonObject ?: return null
        fun p(k: String) = o[k] as? JsonPrimitive
        val id = p("id")?.contentOrNull?.takeIf { it.isNotEmpty() } ?: return null
        return Trip(
            id = id,
            title = p("title")?.contentOrNull,
            plan = o["plan"]?.takeIf { it !is JsonNull },
            distanceM = p("distanceM")?.longOrNull ?: 0L,
            durationS = p("durationS")?.longOrNull ?: 0L,
            startedMs = p("startedMs")?.longOrNull ?: 0L,
            endedMs = p("endedMs")?.longOrNull ?: 0L,
            sl = p("sl")?.doubleOrNull,
            so = p("so")?.doubleOrNull,
            el = p("el")?.doubleOrNull,
            eo = p("eo")?.doubleOrNull,
            path = p("path")?.contentOrNull,
        )
    }

    /** A point's JSON; absent values are left out. */
    fun pointToJson(p: TripPoint): JsonElement = buildJsonObject {
        put("lat", p.lat)
        put("lon", p.lon)
        p.t?.let { put("t", it) }
        p.speed?.let { put("speed", it) }
        p.heading?.let { put("heading", it) }
        p.acc?.let { put("acc", it) }
    }

    /** A point from its JSON; null without a numeric lat and lon. */
    fun pointFromJson(e: JsonElement): TripPoint? {
        val o = e as? JsonObject ?: return null
        fun d(k: String) = (o[k] as? JsonPrimitive)?.doubleOrNull
        return TripPoint(
            lat = d("lat") ?: return null,
            lon = d("lon") ?: return null,
            t = (o["t"] as? JsonPrimitive)?.longOrNull,
            speed = d("speed"),
            heading = d("heading"),
            acc = d("acc"),
        )
    }
}
