package my.jalvotix.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import my.jalvotix.shared.geo.LatLon

/**
 * RouteSource over the navigation service. POSTs the wire body to
 * `/api/v1/route` with the bearer token (when one is set) and hands back the
 * response body.
 *
 * Failure split:
 *  - no road connects A and B (404/400) -> "route.failed".
 *  - a problem reaching the service -> "route.unavailable".
 *  - any other non-success status -> "route.unavailable" with "HTTP <code>".
 */
class NavServiceRoutes(
    private val baseUrl: String,
    private val token: String,
    private val http: HttpClient = CoreHttp.client,
) : RouteSource {

    override suspend fun route(from: LatLon, to: LatLon, heading: Int?, profile: String, options: RouteOptions): String {
        val body = navServiceRouteBody(from, to, heading, profile, options)
        val response = try {
            // Trimming a trailing '/' keeps a base URL that ends in a slash from producing a
            // double slash before api.
            http.post(baseUrl.trimEnd('/') + "/api/v1/route") {
                contentType(ContentType.Application.Json)
                // An empty token sends the request with no Authorization header.
                if (token.isNotEmpty()) header(HttpHeaders.Authorization, "Bearer $token")
                setBody(body.toString())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Connection and timeout failures surface as "route.unavailable", with the exception
            // message as the detail.
            throw RouteUnavailable("route.unavailable", e.message)
        }
        return when {
            response.status.isSuccess() -> response.bodyAsText()
            // These two statuses mean no road joins the points, so they are reported as a routing
            // answer, not an outage.
            response.status == HttpStatusCode.NotFound ||
                response.status == HttpStatusCode.BadRequest -> throw RouteUnavailable("route.failed")
            else -> throw RouteUnavailable("route.unavailable", "HTTP ${response.status.value}")
        }
    }
}
