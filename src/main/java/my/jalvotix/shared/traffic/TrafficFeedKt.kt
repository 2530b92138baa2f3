/*
 * Fetches the traffic feed with Ktor and parses its JSON into a TrafficFeed. A non-success status,
 * any exception or an unparseable body all yield null, so callers see only a feed or null.
 */
@file:JvmName("TrafficFeedKt")

package my.jalvotix.shared.traffic

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

suspend fun fetchTrafficFeed(baseUrl: String, token: String, http: HttpClient = HttpClient()): TrafficFeed? =
    try {
        // Every trailing slash is stripped, so "host/" and "host" build the same URL.
        val url = baseUrl.trimEnd('/') + "/api/v1/traffic/feed"
        val response = http.get(url) {
            // An empty token sends the request with no Authorization header.
            if (token.isNotEmpty()) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
        if (response.status.isSuccess()) {
            parseTrafficFeed(response.bodyAsText(Charsets.UTF_8))
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

fun parseTrafficFeed(text: String): TrafficFeed? {
    val root = try {
        Json.parseToJsonElement(text).jsonObject
    } catch (e: Exception) {
        return null
    }
    val edges = (root["edges"] as? JsonArray)
        ?.mapNotNull { element ->
            val row = element as? JsonArray ?: return@mapNotNull null
            // Rows that are not arrays of at least three usable values are dropped rather than
            // failing the feed.
            if (row.size < 3) return@mapNotNull null
            val edge = (row[0] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
            // Speed is read from the primitive's text, so both 42 and "42.5" parse.
            val kph = (row[1] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
            val congestion = (row[2] as? JsonPrimitive ?: return@mapNotNull null).intOrNull ?: return@mapNotNull null
            EdgeSpeed(edge, kph, congestion)
        } ?: return null
    // A JSON null graph becomes null, which apply never treats as matching. A missing at becomes 0
    // and a missing keepMinutes becomes 15.
    return TrafficFeed(
        graph = (root["graph"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content,
        at = (root["at"] as? JsonPrimitive)?.longOrNull ?: 0L,
        keepMinutes = (root["keepMinutes"] as? JsonPrimitive)?.intOrNull ?: 15,
        edges = edges,
    )
}
