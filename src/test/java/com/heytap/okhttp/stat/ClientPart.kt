/*
 * Together with newCall, the three extensions play one call through its events. The order is
 * callStart, connect, exchange, then finish (or a failure), and each is meant to be called once
 * per call. The sleeps set the durations the tests assert: DNS 40, connect 50, TLS 20, request 10
 * and response header 25. The header figure is 10 + 15, measured from the start of the request
 * headers.
 */
package com.heytap.okhttp.stat

import android.os.SystemClock
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.CallStatUtils
import com.heytap.nearx.tap.CallTimeline
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/*
 * The HTTP client's part, for the tests and the example: it makes a call with a timeline and fires
 * its events in a client's order, with SystemClock.sleep between the steps.
 */

val ADDRESS = InetSocketAddress(InetAddress.getByAddress("example.com", byteArrayOf(127, 0, 0, 1)), 443)

/**
 * Network "WIFI" and dnsType 0, shared by every Connection made in the tests and the example.
 */
val ROUTE = Route(Address("WIFI"), ADDRESS, 0)

fun newCall(tag: String): Call {
    // The tag is stored under String::class.java, which is the key dispatchers read it back with.
    val call = Call(Request("https://example.com/api/items", mapOf(String::class.java to tag), "WIFI"))
    // The timeline must be attached before the first event, or no stat can be read back with
    // CallStatUtils.getCallStat.
    CallStatUtils.setTimeline(call, CallTimeline())
    return call
}

/** DNS takes 40 ms; the connect 50, of which TLS 20. */
fun EventListener.connect(call: Call, connection: Connection) {
    dnsStart(call, "example.com")
    SystemClock.sleep(40)
    dnsEnd(call, "example.com", listOf(ADDRESS.address))
    connectStart(call, ADDRESS, Proxy.NO_PROXY)
    // The 30 ms socket plus the 20 ms TLS below make the 50 ms connect time.
    SystemClock.sleep(30)
    connectSocketEnd(call, ADDRESS, Proxy.NO_PROXY)
    secureConnectStart(call)
    SystemClock.sleep(20)
    secureConnectEnd(call, Handshake())
    connectEnd(call, ADDRESS, Proxy.NO_PROXY, connection.protocol())
    connectionAcquired(call, connection)
    newSteam(call)
}

/** The request takes 10 ms until the response headers start, which take 15 more. */
fun EventListener.exchange(call: Call, code: Int) {
    requestHeadersStart(call)
    SystemClock.sleep(10)
    requestHeadersEnd(call, call.request())
    requestEnd(call, true)
    responseHeadersStart(call)
    SystemClock.sleep(15)
    responseHeadersEnd(call, Response(code))
}

/** The body takes 35 ms. */
fun EventListener.finish(call: Call, connection: Connection) {
    responseBodyStart(call)
    SystemClock.sleep(35)
    responseBodyEnd(call, 512)
    // responseEnd always reports Response(200), whatever code exchange was given.
    responseEnd(call, true, Response(200))
    connectionReleased(call, connection)
    callEnd(call)
}
