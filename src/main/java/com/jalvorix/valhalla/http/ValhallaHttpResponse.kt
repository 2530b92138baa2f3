package com.jalvorix.valhalla.http

/** What [ValhallaHttpClient] hands back to the native actor for one request. */
class ValhallaHttpResponse(
  val success: Boolean,
  val statusCode: Int,
  val lastModifiedSecs: Long,
  val body: ByteArray?,
)
