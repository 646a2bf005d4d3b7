/*
 * Mirrors the client's call events as debug log lines under tag HttpStatTracker, one method per
 * event. Each method passes its event name and at most one detail to trace. The class keeps no
 * state, so the order of events shows only in the log.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Traces each event of a call, with the call's URL, to the helper's logger at debug level.
 */
class HttpStatTracker(private val statHelper: HttpStatHelper) {

    /**
     * A line reads the URL, the event name and, when given, the detail's toString, for example url
     * requestBodyEnd 512. A null detail adds nothing.
     */
    private fun trace(call: Call, event: String, detail: Any? = null) {
        statHelper.logger.d(TAG, "${call.request().url} $event" + (detail?.let { " $it" } ?: ""))
    }

    fun onCallStart(call: Call) = trace(call, "callStart")
    fun onCallEnd(call: Call) = trace(call, "callEnd")
    /**
     * The failure's toString gives its class and message.
     */
    fun onCallFailed(call: Call, ioe: IOException) = trace(call, "callFailed", ioe)
    fun onRequestHeadersStart(call: Call) = trace(call, "requestHeadersStart")
    fun onRequestHeadersEnd(call: Call, request: Request) = trace(call, "requestHeadersEnd")
    fun onRequestBodyStart(call: Call) = trace(call, "requestBodyStart")
    fun onRequestBodyEnd(call: Call, byteCount: Long) = trace(call, "requestBodyEnd", byteCount)
    fun onDnsStart(call: Call, domainName: String) = trace(call, "dnsStart", domainName)
    /**
     * The resolved addresses are logged as the list's toString.
     */
    fun onDnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
        trace(call, "dnsEnd", inetAddressList)
    fun onConnectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        trace(call, "connectStart", inetSocketAddress)
    fun onConnectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        trace(call, "connectSocketEnd", inetSocketAddress)
    /**
     * A null protocol leaves the line without a detail.
     */
    fun onConnectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        trace(call, "connectEnd", protocol)
    fun onConnectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
        trace(call, "connectFailed", ioe)
    /**
     * Logs the acquired connection's protocol, not the connection itself.
     */
    fun onConnectionAcquired(call: Call, connection: Connection) =
        trace(call, "connectionAcquired", connection.protocol())
    fun onConnectionReleased(call: Call, connection: Connection) = trace(call, "connectionReleased")
    fun onSecureConnectStart(call: Call) = trace(call, "secureConnectStart")
    fun onSecureConnectEnd(call: Call, handshake: Handshake?) = trace(call, "secureConnectEnd")
    fun onResponseHeadersStart(call: Call) = trace(call, "responseHeadersStart")
    /**
     * Logs only the response's status code.
     */
    fun onResponseHeadersEnd(call: Call, response: Response) = trace(call, "responseHeadersEnd", response.code)
    fun onResponseBodyStart(call: Call) = trace(call, "responseBodyStart")
    fun onResponseBodyEnd(call: Call, byteCount: Long) = trace(call, "responseBodyEnd", byteCount)
    fun onNewStream(call: Call) = trace(call, "newStream")
    fun onRequestEnd(call: Call, success: Boolean) = trace(call, "requestEnd", success)
    fun onResponseEnd(call: Call, success: Boolean, response: Response?) = trace(call, "responseEnd", success)

    private companion object {
        const val TAG = "HttpStatTracker"
    }
}
