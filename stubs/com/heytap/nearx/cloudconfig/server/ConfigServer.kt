/*
 * Stand-in for the cloud config server, which can't be had here: a small HTTP server on loopback.
 * It answers the update check (POST .../v2/checkUpdate, protobuf) from the configs published to it
 * and serves their files (GET /files/<code>/<version>), each signed with the product's key as the
 * update code checks it (hex HMAC-SHA256 of the file).
 */
package com.heytap.nearx.cloudconfig.server

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ConfigServer(private val signatureKey: String) : Closeable {
    /** A published config; version 0 is disabled, -1 deleted, null left out of the answer. */
    private class Config(val type: Int, val version: Int?, val content: ByteArray?, val wifiOnly: Boolean)

    private val configs = ConcurrentHashMap<String, Config>()
    private val productVersion = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    /** The answer's error code; anything but 200 is a failed check, answered with no items. */
    @Volatile var errorCode = 200

    /** The HTTP status of the check's answer; anything but 200 fails the request itself. */
    @Volatile var status = 200

    init {
        server.createContext("/v2/checkUpdate") { exchange ->
            val request = CheckUpdateConfigRequest.ADAPTER.decode(exchange.requestBody.readBytes())
            val items = if (errorCode != 200) emptyList() else request.item_list.mapNotNull { answer(it.config_code!!) }
            respond(exchange, CheckUpdateConfigResponse(errorCode, items, productVersion.get()).encode(), status)
        }
        server.createContext("/files/") { exchange ->
            val (code, version) = exchange.requestURI.path.removePrefix("/files/").split("/")
            val config = configs[code]
            if (config?.content != null && config.version.toString() == version) respond(exchange, config.content)
            else respond(exchange, ByteArray(0), 404)
        }
        server.start()
    }

    /** An unknown code is invalid (-2). */
    private fun answer(code: String): UpdateConfigItem? {
        val config = configs[code] ?: return UpdateConfigItem(code, 0, -2)
        val content = config.content ?: return config.version?.let { UpdateConfigItem(code, config.type, it) }
        return UpdateConfigItem(code, config.type, config.version, "$url/files/$code/${config.version}",
            if (config.wifiOnly) 1 else 0, sign(content))
    }

    private fun sign(content: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(signatureKey.toByteArray(), "HmacSHA256"))
        doFinal(content).joinToString("") { "%02x".format(it) }
    }

    private fun respond(exchange: HttpExchange, body: ByteArray, status: Int = 200) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Publishes a config version: type 1 database (JSON rows), 2 directory (zip), 3 plugin (zip with its TapManifest). */
    fun publish(code: String, type: Int, version: Int, content: ByteArray, wifiOnly: Boolean = false) {
        configs[code] = Config(type, version, content, wifiOnly)
        productVersion.incrementAndGet()
    }

    fun delete(code: String) = withdraw(code, -1)

    fun disable(code: String) = withdraw(code, 0)

    /** Leaves the config out of the answer. */
    fun withhold(code: String) = withdraw(code, null)

    private fun withdraw(code: String, version: Int?) {
        configs[code] = Config(configs[code]?.type ?: 1, version, null, false)
        productVersion.incrementAndGet()
    }

    override fun close() = server.stop(0)
}
