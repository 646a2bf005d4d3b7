/*
 * Stand-in for the host HTTP client (com.heytap.nearx.okhttp3), which this library runs inside and
 * which no registry serves. It holds only the types and members that the library calls; making a
 * Call and firing its events is the client's part, played here by the example and the tests.
 */
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

enum class Protocol { HTTP_1_1, HTTP_2, QUIC }

/**
 * Empty here, while OkHttp's Handshake carries the TLS version, the cipher suite and the
 * certificates.
 */
class Handshake

/**
 * Holds only a code; OkHttp's Response also carries the request, protocol, headers and body.
 */
class Response(val code: Int)

class HttpUrl(private val value: String) {
    private val uri = URI(value)

    fun host(): String = uri.host

    fun encodedPath(): String = uri.rawPath

    override fun toString(): String = value
}

class Request(
    url: String,
    private val tags: Map<Class<*>, Any>,
    private val networkType: String
) {
    val url = HttpUrl(url)

    fun <T> tag(type: Class<out T>): T? = type.cast(tags[type])

    fun networkType(): String = networkType
}

class Call(private val request: Request) {
    fun request(): Request = request
}

class Address(val network: String)

class Route(
    private val address: Address,
    private val socketAddress: InetSocketAddress,
    val dnsType: Int?
) {
    fun address(): Address = address

    fun socketAddress(): InetSocketAddress = socketAddress
}

/**
 * An open class with a nullable protocol here; in OkHttp, Connection is an interface whose
 * protocol() is never null.
 */
open class Connection(private val route: Route, private val protocol: Protocol?) {
    fun route(): Route = route

    fun protocol(): Protocol? = protocol
}

abstract class EventListener {
    open fun callStart(call: Call) {}
    open fun callEnd(call: Call) {}
    open fun callFailed(call: Call, ioe: IOException) {}
    open fun requestHeadersStart(call: Call) {}
    open fun requestHeadersEnd(call: Call, request: Request) {}
    open fun requestBodyStart(call: Call) {}
    open fun requestBodyEnd(call: Call, byteCount: Long) {}
    open fun dnsStart(call: Call, domainName: String) {}
    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}
    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun connectionAcquired(call: Call, connection: Connection) {}
    open fun connectionReleased(call: Call, connection: Connection) {}
    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}
    open fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {}
    open fun secureConnectStart(call: Call) {}
    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}
    open fun responseHeadersStart(call: Call) {}
    open fun responseHeadersEnd(call: Call, response: Response) {}
    open fun responseBodyStart(call: Call) {}
    open fun responseBodyEnd(call: Call, byteCount: Long) {}
    open fun newSteam(call: Call) {}
    open fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun requestEnd(call: Call, success: Boolean) {}
    open fun responseEnd(call: Call, success: Boolean, response: Response?) {}
}
