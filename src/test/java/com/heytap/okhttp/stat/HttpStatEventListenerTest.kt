/*
 * Checks that HttpStatEventListener turns a call's events into a CallStat, HttpStat log reports
 * and dispatcher events, while still forwarding to its delegate. Each test drives the listener
 * with the ClientPart helpers or single events. It then reads the timings, the common stat and the
 * logs tagged "HttpStat". Exact millisecond equality needs SystemClock.sleep to advance the clock
 * by exactly the slept amount. JUnit makes a new instance for each test, so seen, call and the
 * stat start empty.
 */
package com.heytap.okhttp.stat

import android.os.SystemClock
import com.heytap.common.EventType
import com.heytap.common.Logger
import com.heytap.common.event.EventDispatcher
import com.heytap.common.event.TagProvider
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.tap.CallStatUtils
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.Proxy

@RunWith(RobolectricTestRunner::class)
class HttpStatEventListenerTest {
    /**
     * Collects delegate calls and dispatched events in arrival order, so their relative order can
     * be asserted.
     */
    private val seen = mutableListOf<String>()
    private val delegate = object : EventListener() {
        override fun callStart(call: Call) {
            seen.add("delegate callStart")
        }

        override fun callEnd(call: Call) {
            seen.add("delegate callEnd")
        }
    }
    private val dispatcher = object : EventDispatcher {
        override fun dispatch(type: EventType, tags: TagProvider, vararg args: Any) {
            // Records the event type with the call's String tag, for example "CALL_START tag-1".
            seen.add("$type ${tags.getTag(String::class.java)}")
        }
    }
    private val listener = HttpStatEventListener(delegate, dispatcher, HttpStatHelper(Logger()))
    private val call = newCall("tag-1")
    private val http2 = Connection(ROUTE, Protocol.HTTP_2)

    /**
     * Throws NullPointerException, failing the test, if the call has no stat.
     */
    private fun stat(): CallStat = CallStatUtils.getCallStat(call)!!

    /**
     * Five lists in a fixed order; each holds one entry per connection attempt, as
     * secondConnectionRecordsThenResetsTheFirstAttempt shows.
     */
    private fun times(stat: CallStat) = with(stat.httpStat) {
        listOf(dnsTimes, connectTimes, tlsTimes, requestTimes, responseHeaderTimes)
    }

    /**
     * Keeps only the report name and success flag of each message, for example "callEnd
     * success=true".
     */
    private fun reports(): List<String> = ShadowLog.getLogsForTag("HttpStat").map { it.msg.substringBefore(" CallStat") }

    @Test
    fun recordsEachStepOfASuccessfulCall() {
        listener.callStart(call)
        listener.connect(call, http2)
        listener.exchange(call, 200)
        listener.finish(call, http2)

        val stat = stat()
        assertEquals(listOf(listOf(40L), listOf(50L), listOf(20L), listOf(10L), listOf(25L)), times(stat))
        assertEquals(35L, stat.httpStat.bodyTime)
        assertEquals(listOf("HTTP_2"), stat.commonStat.protocols)
        assertEquals("127.0.0.1", stat.commonStat.targetIp)
        assertEquals(listOf("callEnd success=true", "callHttpBody success=true"), reports())
        assertTrue(ShadowLog.getLogsForTag("HttpStat").last().msg.contains("dnsTimes=[40]"))
        // The delegate sees callStart before the dispatcher does.
        assertEquals(listOf("delegate callStart", "CALL_START tag-1"), seen.take(2))
        assertTrue(seen.containsAll(listOf("RESPONSE_HEADER_END tag-1", "delegate callEnd", "CALL_END tag-1")))
    }

    @Test
    fun failedCallIsEndedOnceWithItsError() {
        listener.callStart(call)
        listener.connect(call, http2)
        listener.exchange(call, 200)
        listener.responseBodyStart(call)
        listener.callFailed(call, IOException("reset"))

        val stat = stat()
        assertEquals("java.io.IOException: reset", stat.commonStat.error)
        assertEquals(listOf(listOf(40L), listOf(50L), listOf(20L), listOf(10L), listOf(25L)), times(stat))
        // Failing after the body started still ends the call as a success, but the body report is
        // false and carries the error.
        assertEquals(listOf("callEnd success=true", "callHttpBody success=false"), reports())
        assertTrue(ShadowLog.getLogsForTag("HttpStat")[1].msg.contains("error=java.io.IOException: reset"))
        assertTrue(seen.contains("CALL_FAILED tag-1"))

        // Failing while its response headers are read, a call records its timings with no header time.
        val timedOut = newCall("tag-2")
        listener.callStart(timedOut)
        listener.connect(timedOut, http2)
        listener.requestHeadersStart(timedOut)
        SystemClock.sleep(10)
        listener.responseHeadersStart(timedOut)
        listener.callFailed(timedOut, IOException("timeout"))

        val timedOutStat = CallStatUtils.getCallStat(timedOut)!!
        // The request gets its 10 ms, but the header time is 0 because responseHeadersEnd never
        // came.
        assertEquals(listOf(listOf(40L), listOf(50L), listOf(20L), listOf(10L), listOf(0L)), times(timedOutStat))
        // The timed-out call adds only one report and no body report.
        assertEquals(listOf("callEnd success=false"), reports().drop(2))
    }

    @Test
    fun quicCallRecordsOnQuicStat() {
        // 12 is the rtt that quicStat shows as "rtt=12".
        val quic = QuicConnection(ROUTE, 12)
        listener.callStart(call)
        listener.connect(call, quic)
        listener.exchange(call, 200)
        listener.finish(call, quic)

        val quicStat = stat().quicStat.toString()
        listOf("rtt=12", "dnsTime=40", "connectTime=50", "headerTime=25", "bodyTime=35").forEach {
            assertTrue(it, quicStat.contains(it))
        }
        // On a QUIC connection the body time goes to quicStat, leaving httpStat.bodyTime at 0.
        assertEquals(0L, stat().httpStat.bodyTime)
        assertEquals(listOf("callQuicEnd success=true", "callEnd success=true", "callQuicBody success=true"), reports())
    }

    @Test
    fun redirectAddsNoEntryUntilTheFinalResponse() {
        listener.callStart(call)
        listener.connect(call, http2)
        listener.exchange(call, 302)
        assertEquals(302, stat().commonStat.code)
        // A 302 records its code but adds no timing entries and no report. The following 200 adds
        // one entry to each list, including the DNS, connect and TLS times measured before the
        // redirect.
        assertTrue(times(stat()).all { it.isEmpty() } && reports().isEmpty())

        listener.exchange(call, 200)
        assertEquals(listOf(listOf(40L), listOf(50L), listOf(20L), listOf(10L), listOf(25L)), times(stat()))
    }

    @Test
    fun connectFailureFlushesExtraTimeAndRecordsTheConnection() {
        // The target IP and DNS type are set before callStart, which is where the connection entry
        // takes them from.
        CallStatUtils.setTargetIp(call, "127.0.0.1")
        CallStatUtils.setDnsType(call, 1)
        listener.callStart(call)
        listener.dnsStart(call, "example.com")
        SystemClock.sleep(40)
        listener.dnsEnd(call, "example.com", listOf(ADDRESS.address))
        listener.dnsStart(call, "example.com")
        SystemClock.sleep(25)
        listener.dnsEnd(call, "example.com", listOf(ADDRESS.address))
        listener.connectStart(call, ADDRESS, Proxy.NO_PROXY)
        listener.connectFailed(call, ADDRESS, Proxy.NO_PROXY, null, IOException("refused"))

        val stat = stat()
        // Only the second 25 ms lookup is flushed into extraTimes when the connect fails.
        assertEquals(listOf("dns=25"), stat.httpStat.extraTimes)
        assertEquals(listOf("127.0.0.1/TYPE_HTTP/java.io.IOException: refused"), stat.commonStat.connections)
        // A failure with a null protocol records the protocol as "HTTP" and the connection as
        // "ip/TYPE_HTTP/error".
        assertEquals("127.0.0.1" to "HTTP", stat.commonStat.targetIp to stat.commonStat.protocol)
    }

    @Test
    fun secondConnectionRecordsThenResetsTheFirstAttempt() {
        listener.callStart(call)
        listener.connect(call, http2)
        listener.connectionAcquired(call, http2)
        listener.newSteam(call)
        // Acquiring a connection and opening a stream again, before any exchange, closes the first
        // attempt with request and header times of 0.
        assertEquals(listOf(listOf(40L), listOf(50L), listOf(20L), listOf(0L), listOf(0L)), times(stat()))

        listener.exchange(call, 200)
        // The exchange then fills the second attempt, with 0 for DNS, connect and TLS.
        assertEquals(listOf(listOf(40L, 0L), listOf(50L, 0L), listOf(20L, 0L), listOf(0L, 10L), listOf(0L, 25L)), times(stat()))
    }
}
