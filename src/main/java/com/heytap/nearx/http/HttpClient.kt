package com.heytap.nearx.http

import java.net.HttpURLConnection
import java.net.URL

class HttpResponse(val code: Int, val body: ByteArray)

/**
 * Sends a GET, or a POST when a body is given, over HttpURLConnection.
 */
class HttpClient(private val timeoutMillis: Int = 10_000) {

    fun execute(url: String, body: ByteArray? = null, contentType: String = "application/json"): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return HttpResponse(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }
}
