/*
 * Sends one HTTP exchange per call and returns the whole response body. get sends no body, and
 * post sends the given bytes as a protobuf POST. Both go through exchange, which uses the same
 * timeout for connecting and for reading and disconnects in every case.
 */
package com.heytap.nearx.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The transport: one request a call over HttpURLConnection; anything but 200 throws. */
class HttpClient(private val timeoutMs: Int = 10_000) {
    fun get(url: String): ByteArray = exchange(url, null)

    fun post(url: String, body: ByteArray): ByteArray = exchange(url, body)

    private fun exchange(url: String, body: ByteArray?): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-protobuf")
                connection.outputStream.use { it.write(body) }
            }
            // Reading the status completes the request, after any body has been written; any other
            // status, 204 included, becomes an IOException.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode} from $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
