/*
 * Records when each phase of one call began and ended; a duration is an end minus its start. The
 * event listener calls the marks as phases happen, and the getters read them back.
 */
package com.heytap.nearx.tap

import android.os.SystemClock

/**
 * The marks of one call, each the SystemClock.uptimeMillis() of its event; 0 until marked.
 */
class CallTimeline {
    /**
     * Each field holds only the latest mark. A repeated phase, such as a second connect attempt,
     * overwrites the earlier time.
     */
    private var callStart = 0L
    private var callEnd = 0L
    private var dnsStart = 0L
    private var dnsEnd = 0L
    private var connectStart = 0L
    private var connectEnd = 0L
    private var tlsStart = 0L
    private var tlsEnd = 0L
    private var requestHeadersStart = 0L
    private var requestHeadersEnd = 0L
    private var requestBodyStart = 0L
    private var requestBodyEnd = 0L
    private var responseHeadersStart = 0L
    private var responseHeadersEnd = 0L
    private var responseBodyStart = 0L
    private var responseBodyEnd = 0L

    /**
     * uptimeMillis stops during deep sleep and ignores wall-clock changes, so spans are comparable
     * within one boot.
     */
    private fun now(): Long = SystemClock.uptimeMillis()

    fun markCallStart() { callStart = now() }
    fun markCallEnd() { callEnd = now() }
    fun markDnsStart() { dnsStart = now() }
    fun markDnsEnd() { dnsEnd = now() }
    fun markConnectStart() { connectStart = now() }
    fun markConnectEnd() { connectEnd = now() }
    /** A failed connect ends the connect span too. */
    fun markConnectFailed() { connectEnd = now() }
    fun markSecureConnectStart() { tlsStart = now() }
    fun markSecureConnectEnd() { tlsEnd = now() }
    fun markRequestHeadersStart() { requestHeadersStart = now() }
    fun markRequestHeadersEnd() { requestHeadersEnd = now() }
    fun markRequestBodyStart() { requestBodyStart = now() }
    fun markRequestBodyEnd() { requestBodyEnd = now() }
    fun markResponseHeadersStart() { responseHeadersStart = now() }
    fun markResponseHeadersEnd() { responseHeadersEnd = now() }
    fun markResponseBodyStart() { responseBodyStart = now() }
    fun markResponseBodyEnd() { responseBodyEnd = now() }

    /**
     * A phase never marked reads 0. If DNS was skipped, end minus start is 0. If only the start
     * was marked, end minus start is a large negative number, so check both before subtracting.
     */
    fun getDnsStartTime(): Long = dnsStart
    fun getDnsEndTime(): Long = dnsEnd
    fun getConnectStartTime(): Long = connectStart
    fun getConnectEndTime(): Long = connectEnd
    fun getTlsStartTime(): Long = tlsStart
    fun getTlsEndTime(): Long = tlsEnd
    /** The request starts with its headers. */
    fun getRequestStartTime(): Long = requestHeadersStart
    fun getResponseHeadersStartTime(): Long = responseHeadersStart
    fun getResponseHeadersEndTime(): Long = responseHeadersEnd
    fun getBodyStartTime(): Long = responseBodyStart
    fun getBodyEndTime(): Long = responseBodyEnd
}
