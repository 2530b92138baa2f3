package com.jalvorix.valhalla

import com.jalvorix.valhalla.http.ValhallaHttpClient

/**
 * JNI bridge into the `valhalla-wrapper` native library. An actor is created
 * from a config file and an HTTP client the native side calls back into.
 */
class ValhallaKotlin {
  companion object {
    init {
      System.loadLibrary("valhalla-wrapper")
    }
  }

  external fun createActor(configPath: String, httpClient: ValhallaHttpClient): Long

  external fun deleteActor(handle: Long)

  external fun route(handle: Long, request: ByteArray): ByteArray?

  external fun traceAttributes(handle: Long, request: ByteArray): ByteArray?
}
