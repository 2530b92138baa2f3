package my.jalvotix.shared.net

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import my.jalvotix.shared.geo.LatLon

/**
 * Routes from the server or the on-phone router, whichever [mode] puts first, and falls back to
 * the other one when the first is unavailable.
 */
class ChoosingRoutes(
    private var server: RouteSource?,
    private var phone: RouteSource?,
    var mode: OnPhoneMode = OnPhoneMode.OFF,
    private val serverWaitMs: Long = SERVER_WAIT_MS,
) : RouteSource {

    /** Replace both sources; null when neither is left. */
    fun with(server: RouteSource?, phone: RouteSource?): ChoosingRoutes? {
        // Changing the sources affects the next route request; this same instance is returned.
        this.server = server
        this.phone = phone
        return if (server == null && phone == null) null else this
    }

    override suspend fun route(
        from: LatLon,
        to: LatLon,
        heading: Int?,
        profile: String,
        options: RouteOptions,
    ): String {
        // With OFF the phone is never used, not even as a backup.
        val phone = this.phone?.takeIf { mode != OnPhoneMode.OFF }
        val first = if (mode == OnPhoneMode.FIRST && phone != null) {
            phone
        } else {
            // The server comes first unless the mode is FIRST; the phone is used first only when
            // there is no server.
            server ?: phone ?: throw RouteUnavailable("route.unavailable", "no route service")
        }
        // The backup is whichever source was not picked, and null when only one exists.
        val backup = if (first == phone) server else phone
        try {
            return ask(first, backup != null, from, to, heading, profile, options)
        } catch (unavailable: RouteUnavailable) {
            // Only an unavailable source triggers the fallback; any other error from the first
            // source is rethrown unchanged.
            if (backup == null || unavailable.code != "route.unavailable") throw unavailable
            try {
                return backup.route(from, to, heading, profile, options)
            } catch (other: RouteUnavailable) {
                // Only a real refusal from the backup replaces the first source's error.
                throw if (other.code != "route.failed") unavailable else other
            }
        }
    }

    /**
     * Ask [source] for a route. When a backup exists ([limited]) a source other than the phone
     * is given [serverWaitMs] to answer before it counts as unavailable.
     */
    private suspend fun ask(
        source: RouteSource,
        limited: Boolean,
        from: LatLon,
        to: LatLon,
        heading: Int?,
        profile: String,
        options: RouteOptions,
    ): String {
        // The phone is never timed out, and without a backup a time limit would gain nothing.
        if (!limited || source === phone) return source.route(from, to, heading, profile, options)
        try {
            // A timeout becomes "route.unavailable", so route() tries the backup.
            return withTimeout(serverWaitMs) { source.route(from, to, heading, profile, options) }
        } catch (timeout: TimeoutCancellationException) {
            throw RouteUnavailable("route.unavailable", "NavService did not answer in $serverWaitMs ms")
        }
    }

    companion object {
        /**
         * The server gets 4 seconds before the backup is tried.
         */
        const val SERVER_WAIT_MS: Long = 4000L
    }
}
