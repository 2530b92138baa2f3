/*
 * Keeps a TrafficTarWriter in step with feeds. apply writes a feed built for the installed graph
 * and clears edges that the previous result had but this feed lacks. expire clears every written
 * edge once keepMinutes have passed. Callers must pass each returned AppliedTraffic back as
 * previous.
 */
package my.jalvotix.shared.traffic

import java.io.IOException

object PhoneTraffic {

    @Throws(IOException::class)
    fun apply(
        writer: TrafficTarWriter,
        feed: TrafficFeed,
        installedGraph: String?,
        previous: AppliedTraffic?,
        nowSeconds: Long,
    ): AppliedTraffic? {
        if (feed.graph == null || feed.graph != installedGraph) {
            return previous
        }
        val edges = feed.edges.map { it.edge }.toSet()
        val stale = (previous?.edges ?: emptySet()) - edges
        writer.apply(feed.edges, stale, nowSeconds)
        return AppliedTraffic(edges, nowSeconds)
    }

    @Throws(IOException::class)
    fun expire(
        writer: TrafficTarWriter,
        previous: AppliedTraffic?,
        keepMinutes: Int,
        nowSeconds: Long,
    ): AppliedTraffic? {
        if (previous == null || previous.edges.isEmpty()) return previous
        // With at=1000 and keepMinutes=15, now=1899 keeps the edges and now=1900 clears them.
        if ((nowSeconds - previous.at) < keepMinutes * 60L) return previous
        writer.apply(emptyList(), previous.edges, nowSeconds)
        return AppliedTraffic(emptySet(), nowSeconds)
    }
}
