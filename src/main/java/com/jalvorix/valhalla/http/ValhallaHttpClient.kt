package com.jalvorix.valhalla.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP callback target handed to the native valhalla actor. Requests are made
 * with [HttpURLConnection]; any failure is reported as an unsuccessful
 * [ValhallaHttpResponse] instead of an exception.
 */
class ValhallaHttpClient {
  fun get(
    url: String,
    rangeOffset: Long,
    rangeSize: Long,
    acceptGzip: Boolean
  ): ValhallaHttpResponse =
    request(url, "GET", 0) {
      val end = if (rangeSize == 0L) "" else (rangeOffset + rangeSize - 1).toString()
      setRequestProperty("Range", "bytes=$rangeOffset-$end")
      setRequestProperty("Accept-Encoding", if (acceptGzip) "gzip" else "identity")
    }

  fun head(url: String, headerMask: Int): ValhallaHttpResponse =
    request(url, "HEAD", headerMask) {}

  private fun request(
    url: String,
    method: String,
    requestedFields: Int,
    configure: HttpURLConnection.() -> Unit
  ): ValhallaHttpResponse {
    var connection: HttpURLConnection? = null
    try {
      val conn = (URL(url).openConnection() as HttpURLConnection).also { connection = it }
      conn.requestMethod = method
      conn.connectTimeout = 10_000
      conn.readTimeout = 10_000
      conn.configure()
      val status = conn.responseCode
      if (status !in successRange) {
        return ValhallaHttpResponse(success = false, statusCode = status, lastModifiedSecs = 0L, body = null)
      }
      // Bit 0 of the mask asks for the Last-Modified header, in seconds.
      val lastModifiedSecs =
        if (requestedFields and 1 != 0) {
          conn.getHeaderFieldDate("Last-Modified", 0L) / 1000L
        } else {
          0L
        }
      val body =
        if (method != "GET") null else conn.inputStream.use { it.readBytes() }
      return ValhallaHttpResponse(
        success = true,
        statusCode = status,
        lastModifiedSecs = lastModifiedSecs,
        body = body
      )
    } catch (e: IOException) {
      return ValhallaHttpResponse(success = false, statusCode = 0, lastModifiedSecs = 0L, body = null)
    } catch (e: SecurityException) {
      return ValhallaHttpResponse(success = false, statusCode = 0, lastModifiedSecs = 0L, body = null)
    } catch (e: RuntimeException) {
      // Fail closed instead of letting the exception reach the native caller.
      return ValhallaHttpResponse(success = false, statusCode = 0, lastModifiedSecs = 0L, body = null)
    } finally {
      connection?.disconnect()
    }
  }

  companion object {
    private val successRange = 200..299
  }
}
