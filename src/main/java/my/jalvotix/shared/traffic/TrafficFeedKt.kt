@file:JvmName("TrafficFeedKt")

package my.jalvotix.shared.traffic

import unnamed.aa2
import unnamed.aw1
import unnamed.b92
import unnamed.bt4
import unnamed.c82
import unnamed.fx1
import unnamed.j77
import unnamed.k82
import unnamed.lf0
import unnamed.pv1
import unnamed.pw1
import unnamed.q92
import unnamed.u80
import unnamed.wv6
import unnamed.y82
import unnamed.zv6

/**
 * Any exception, or a response failing the status check, yields null instead of throwing.
 */
suspend fun fetchTrafficFeed(baseUrl: String, token: String, http: pv1 = aw1.a()): TrafficFeed? =
    try {
        // Trailing slashes are trimmed so the path never doubles a slash.
        val url = baseUrl.trimEnd('/') + "/api/v1/traffic/feed"
        val request = fx1()
        bt4.b(request.a, url)
        // An empty token sends no bearer credential.
        if (token.isNotEmpty()) {
            j77.a(request, "Bearer $token")
        }
        request.b(pw1.b)
        val response = lf0(request, http).D()
        if (zv6.a(response.e())) {
            parseTrafficFeed(wv6.a(response, u80.a))
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

fun parseTrafficFeed(text: String): TrafficFeed? {
    val root = try {
        b92.f(c82.d.d(text))
    } catch (e: Exception) {
        return null
    }
    // A missing or wrongly typed edges field rejects the whole feed, while malformed rows are only
    // skipped.
    val edges = (root["edges"] as? k82)
        ?.mapNotNull { element ->
            val row = element as? k82 ?: return@mapNotNull null
            // Rows need edge, speed and congestion in that order, and extra entries are ignored.
            if (row.size < 3) return@mapNotNull null
            val edge = (row[0] as? aa2)?.let {
                try {
                    b92.h(it)
                } catch (e: y82) {
                    null
                }
            } ?: return@mapNotNull null
            val kph = (row[1] as? aa2)?.i()?.toDoubleOrNull() ?: return@mapNotNull null
            val congestion = b92.e(row[2] as? aa2 ?: return@mapNotNull null) ?: return@mapNotNull null
            EdgeSpeed(edge, kph, congestion)
        } ?: return null
    // A null graph here makes PhoneTraffic.apply ignore this feed.
    return TrafficFeed(
        graph = (root["graph"] as? aa2)?.takeIf { it !is q92 }?.i(),
        at = (root["at"] as? aa2)?.let {
            try {
                b92.h(it)
            } catch (e: y82) {
                null
            }
        } ?: 0L,
        keepMinutes = (root["keepMinutes"] as? aa2)?.let { b92.e(it) } ?: 15,
        edges = edges,
    )
}
