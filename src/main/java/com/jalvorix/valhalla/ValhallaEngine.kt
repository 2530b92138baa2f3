package com.jalvorix.valhalla

import com.jalvorix.valhalla.http.ValhallaHttpClient
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.Closeable

/**
 * Valhalla on one config file: an actor of [ValhallaKotlin] reached through [bridge], and
 * [errorAdapter] to read the error answers Valhalla gives instead of a result.
 */
class ValhallaEngine(configPath: String) : Closeable {
    val bridge = Bridge(configPath)
    val errorAdapter: JsonAdapter<ValhallaError> = ValhallaError.ADAPTER

    override fun close() = bridge.close()

    /** The actor's handle, passed to each native call. */
    class Bridge(configPath: String) {
        val valhallaKotlin = ValhallaKotlin()
        private var handle: Long = valhallaKotlin.createActor(configPath, ValhallaHttpClient())
            .also { if (it == 0L) throw ValhallaException("no actor for $configPath", null) }

        /** Runs [fn] (one of [valhallaKotlin]'s actions) on the actor with [request]; its answer as text. */
        @Synchronized
        fun call(request: String, fn: (Long, ByteArray) -> ByteArray?): String {
            if (handle == 0L) throw ValhallaException("closed", null)
            val answer = fn(handle, request.toByteArray(Charsets.UTF_8))
                ?: throw ValhallaException("no answer", null)
            return answer.toString(Charsets.UTF_8)
        }

        @Synchronized
        fun close() {
            if (handle != 0L) valhallaKotlin.deleteActor(handle)
            handle = 0L
        }
    }
}

/** Valhalla's error answer: `{"error_code", "error", "status_code", "status"}`. */
data class ValhallaError(val code: Int, val error: String?, val statusCode: Int?, val status: String?) {
    companion object {
        /** Reads an error answer; any other answer lacks `error_code` and throws [JsonDataException]. */
        val ADAPTER = object : JsonAdapter<ValhallaError>() {
            override fun fromJson(reader: JsonReader): ValhallaError {
                var code: Int? = null
                var error: String? = null
                var statusCode: Int? = null
                var status: String? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "error_code" -> code = reader.nextInt()
                        "error" -> error = reader.nextString()
                        "status_code" -> statusCode = reader.nextInt()
                        "status" -> status = reader.nextString()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                return ValhallaError(code ?: throw JsonDataException("Required value 'error_code' missing"), error, statusCode, status)
            }

            override fun toJson(writer: JsonWriter, value: ValhallaError?) {
                writer.beginObject()
                value?.let {
                    writer.name("error_code").value(it.code.toLong())
                    writer.name("error").value(it.error)
                    writer.name("status_code").value(it.statusCode?.toLong())
                    writer.name("status").value(it.status)
                }
                writer.endObject()
            }
        }
    }
}
