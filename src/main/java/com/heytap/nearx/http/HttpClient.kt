/*
 * Makes one blocking call per request: it opens a connection, writes the body if there is one,
 * reads the whole reply into an HttpResponse and always disconnects. Without a body the connection
 * keeps its default GET.
 */
package com.heytap.nearx.http

import java.net.HttpURLConnection
import java.net.URL

class HttpResponse(val code: Int, val body: ByteArray)

/**
 * Sends a GET, or a POST of a JSON body when one is given, over HttpURLConnection.
 */
class HttpClient {

    fun execute(url: String, body: ByteArray? = null): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Connect and read each time out after 10 seconds, and the timeout is thrown as an
            // IOException.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body) }
            }
            // Network failures surface here or at the output stream as IOException, which
            // CheckUpdateRequest and ConfigDownloader catch.
            val code = connection.responseCode
            // Codes of 400 and above carry their body on the error stream. That stream can be
            // null, which gives an empty body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return HttpResponse(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
