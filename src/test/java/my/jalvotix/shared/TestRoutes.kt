package my.jalvotix.shared

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.encodePolyline

/** Route replies and a loopback HTTP server for the engine tests. */
object TestRoutes {
    /** 20 points north from (3.0, 101.7), ~111 m apart, then a right turn and 10 points east. */
    val NORTH_THEN_EAST: List<LatLon> =
        (0..20).map { LatLon(3.0 + it * 0.001, 101.7) } + (1..10).map { LatLon(3.02, 101.7 + it * 0.001) }

    /** A reply: start, a right turn onto "Jalan Ampang" at the corner, then the destination. */
    fun reply(points: List<LatLon> = NORTH_THEN_EAST, turnType: Int = 10, extra: String = ""): String {
        val corner = 20.coerceAtMost(points.size - 1)
        val last = points.size - 1
        return """{"geometry":${quote(encodePolyline(points))},"meters":3400,"seconds":300,"maneuvers":[
            {"type":1,"meters":2220,"seconds":200,"beginIndex":0,"endIndex":$corner,"streetNames":["Jalan Tun Razak"]},
            {"type":$turnType,"meters":1110,"seconds":100,"beginIndex":$corner,"endIndex":$last,"streetNames":["Jalan Ampang"]$extra},
            {"type":4,"meters":0,"seconds":0,"beginIndex":$last,"endIndex":$last}]}"""
    }

    fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Serves [handler]'s (status, body) on loopback; returns the server and its base URL. */
    fun serve(handler: (HttpExchange, String) -> Pair<Int, String>): Pair<HttpServer, String> {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val (status, body) = handler(ex, ex.requestBody.readBytes().decodeToString())
            val bytes = body.encodeToByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        server.start()
        return server to "http://127.0.0.1:${server.address.port}/"
    }
}
