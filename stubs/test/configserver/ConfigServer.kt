/*
 * Stand-in for the config server, which can't be had here: a small working replacement on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver, port 0), started in-process by the example and the
 * tests. It holds one product's configs as they are published to it, signs each file with its key
 * (HMAC-SHA256, hex), answers the check request from what was published and what was asked (with
 * the highest version ever published), and serves each file at its URL.
 */
package configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ConfigServer(private val productId: String, private val signatureKey: String) {

    private class Config(val version: Int, val type: Int, val netType: Int, val bytes: ByteArray)

    private val configs = ConcurrentHashMap<String, Config>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The highest version ever published, kept when that config is later disabled or deleted. */
    @Volatile
    private var maxVersion = 0
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /** Starts serving and gives the base URL. */
    fun start(): String {
        server.createContext("/v1/checkUpdate", ::check)
        server.createContext("/files/", ::file)
        server.start()
        return base
    }

    fun stop() = server.stop(0)

    /** A version of 0 disables the config, -1 deletes it. */
    fun publish(id: String, version: Int, type: Int, bytes: ByteArray = ByteArray(0), netType: Int = 0) {
        configs[id] = Config(version, type, netType, bytes)
        maxVersion = maxOf(maxVersion, version)
    }

    private fun check(exchange: HttpExchange) {
        val request = JSONObject(String(exchange.requestBody.readBytes()))
        if (request.optString("product_id") != productId) {
            return reply(exchange, 404, ByteArray(0))
        }
        val asked = request.getJSONArray("items")
        val items = JSONArray()
        for (i in 0 until asked.length()) {
            val code = asked.getJSONObject(i).getString("config_code")
            val config = configs[code]
            val item = JSONObject().put("config_code", code).put("version", config?.version ?: -2)
            if (config != null) {
                item.put("type", config.type).put("net_type", config.netType)
                if (config.version > 0) {
                    item.put("url", "$base/files/$code/${config.version}").put("signature", sign(config.bytes))
                }
            }
            items.put(item)
        }
        reply(exchange, 200, JSONObject().put("max_version", maxVersion).put("items", items).toString().toByteArray())
    }

    private fun file(exchange: HttpExchange) {
        val (code, version) = exchange.requestURI.path.removePrefix("/files/").split("/")
        val config = configs[code]?.takeIf { it.version > 0 && it.version.toString() == version }
        reply(exchange, if (config == null) 404 else 200, config?.bytes ?: ByteArray(0))
    }

    private fun sign(bytes: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(HexFormat.of().parseHex(signatureKey), "HmacSHA256"))
        return HexFormat.of().formatHex(mac.doFinal(bytes))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
