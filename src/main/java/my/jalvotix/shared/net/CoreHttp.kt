package my.jalvotix.shared.net

import io.ktor.client.HttpClient

/** The one HTTP client the service calls share. */
object CoreHttp {
    val client: HttpClient by lazy { HttpClient() }
}
