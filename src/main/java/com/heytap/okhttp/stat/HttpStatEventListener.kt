/*
 * Collects per-call network statistics by listening to okhttp call events and fanning each one
 * out. Every callback first runs the base listener, then forwards to an optional delegate, an
 * optional event dispatcher (with an EventType and tags read from the request), the optional
 * HttpStatTracker and the call's timeline from CallStatUtils. When callStart attaches a CallStat,
 * durations are computed from timeline marks, held in instance fields, and appended to the stat's
 * lists by recordTimings. statHelper is told about connection acquisition or failure, response
 * headers, call end and failure. The QUIC or HTTP reporting path is picked from the stat's
 * protocol string, which is set in connectionAcquired or connectFailed.
 */
package com.heytap.okhttp.stat

import android.os.SystemClock

import com.heytap.common.EventType
import com.heytap.common.model.DnsType
import com.heytap.common.event.EventDispatcher
import com.heytap.common.event.TagProvider
import com.heytap.common.util.ValueUtils
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.CallStatUtils
import com.heytap.nearx.tap.HttpStatTracker
import com.heytap.nearx.tap.NetworkStatReporter
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * All three constructor values may be null, and each missing consumer is skipped through safe
 * calls. Without a statHelper, callStart attaches no CallStat and no tracker is built.
 */
class HttpStatEventListener(
    private val delegate: EventListener?,
    private val eventDispatcher: EventDispatcher?,
    private val statHelper: HttpStatHelper?
) : EventListener() {

    /**
     * Built only when a statHelper is given and shares it, so the tracker and the stat reporting
     * always use the same helper.
     */
    private val httpStatTracker: HttpStatTracker? =
        statHelper?.let { HttpStatTracker(it) }

    /**
     * Each field holds the duration of the latest phase of its kind, computed as the difference of
     * two timeline marks. A value above 0 tells dnsEnd, connectEnd and secureConnectEnd that the
     * phase already ran once. The values stay until recordTimings copies them and resetTimings
     * zeroes them.
     */
    private var dnsTime: Long = 0L
    private var connectTime: Long = 0L
    private var tlsTime: Long = 0L
    private var requestTime: Long = 0L
    private var responseHeaderTime: Long = 0L
    /**
     * Collects the durations of repeated DNS, connect and TLS phases. Its string form goes into
     * extraTimes on connectionAcquired and connectFailed, and it is reset right after.
     */
    private var extraTime: ExtraTime = ExtraTime()

    /**
     * Tags are not copied. Each getTag call reads the call's current request, so tags are looked
     * up when a dispatcher consumer asks for them.
     */
    private fun newCallTags(call: Call): TagProvider {
        return object : TagProvider {
            override fun <T> getTag(type: Class<out T>): T? {
                return call.request().tag(type)
            }
        }
    }

    private fun getCallStat(call: Call): CallStat? {
        return CallStatUtils.getCallStat(call)
    }

    private fun attachCallStat(call: Call, stat: CallStat) {
        CallStatUtils.setCallStat(call, stat)
    }

    /**
     * The match ignores case. Any other value, including a protocol not yet set, selects the HTTP
     * branches.
     */
    private fun isQuicProtocol(protocol: String): Boolean {
        return protocol.equals("QUIC", ignoreCase = true)
    }

    /**
     * Appends exactly one entry to each of the five lists per call, so index i in every list
     * belongs to the same attempt.
     */
    private fun recordTimings(stat: CallStat) {
        stat.httpStat.dnsTimes.add(dnsTime)
        stat.httpStat.connectTimes.add(connectTime)
        stat.httpStat.tlsTimes.add(tlsTime)
        stat.httpStat.requestTimes.add(requestTime)
        stat.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * Prepares the stat for a new attempt: it zeroes the phase fields and extra time, clears the
     * protocol, restarts the QUIC start clock at the current uptime, and zeroes the QUIC timings
     * and error messages. Lists that recordTimings already appended to are left as they are.
     */
    private fun resetTimings(stat: CallStat) {
        dnsTime = 0L
        connectTime = 0L
        tlsTime = 0L
        requestTime = 0L
        responseHeaderTime = 0L
        extraTime.reset()
        stat.commonStat.protocol = ""
        stat.quicStat.setQuicStartTime(SystemClock.uptimeMillis())
        stat.quicStat.setQuicDnsTime(0L)
        stat.quicStat.setQuicConnectTime(0L)
        stat.quicStat.setQuicHeaderTime(0L)
        stat.quicStat.getQuicErrorMessage().clear()
    }

    override fun callStart(call: Call) {
        super.callStart(call)
        delegate?.callStart(call)
        eventDispatcher?.dispatch(EventType.CALL_START, newCallTags(call))
        httpStatTracker?.onCallStart(call)
        // The timeline is marked before the stat exists. Later callbacks read their durations from
        // these marks, not from the stat.
        CallStatUtils.getTimeline(call)?.markCallStart()

        val url = call.request().url
        // The stat is keyed to the call, so every later callback finds it through getCallStat. If
        // statHelper returns null, all stat blocks below are skipped for this call.
        statHelper?.callStart(url.host(), url.encodedPath(), call.request().networkType())?.let { stat ->
            attachCallStat(call, stat)
        }
    }

    /**
     * On success, the body time is computed as body end minus body start; for example, marks at
     * 1200 and 1450 give 250. It is then reported as successful through the QUIC or HTTP body
     * path.
     */
    override fun callEnd(call: Call) {
        super.callEnd(call)
        delegate?.callEnd(call)
        eventDispatcher?.dispatch(EventType.CALL_END, newCallTags(call))
        httpStatTracker?.onCallEnd(call)
        CallStatUtils.getTimeline(call)?.markCallEnd()

        getCallStat(call)?.let {
            // The protocol was set by connectionAcquired or connectFailed. If neither ran, the
            // empty value set at reset routes the call to the HTTP branch.
            if (isQuicProtocol(it.commonStat.protocol)) {
                CallStatUtils.getTimeline(call)?.let { timeline ->
                    it.quicStat.setQuicBodyTime(timeline.getBodyEndTime() - timeline.getBodyStartTime())
                    statHelper?.callQuicBody(it, true)
                }
            } else {
                CallStatUtils.getTimeline(call)?.let { timeline ->
                    it.httpStat.bodyTime = timeline.getBodyEndTime() - timeline.getBodyStartTime()
                    statHelper?.callHttpBody(it, true)
                }
            }
        }
    }

    /**
     * Order matters: the exception is reported, then timings are recorded, then the call is ended
     * as failed, then the body is reported as failed. There were no response headers, so
     * responseHeaderTime is recorded as 0. A call that responseHeadersEnd already recorded and
     * ended (bodyException) only reports the exception and the failed body.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        // The timeline gets a call-end mark even on failure, so later timeline reads see a
        // finished call.
        super.callFailed(call, ioe)
        delegate?.callFailed(call, ioe)
        eventDispatcher?.dispatch(EventType.CALL_FAILED, newCallTags(call), ioe)
        httpStatTracker?.onCallFailed(call, ioe)
        CallStatUtils.getTimeline(call)?.markCallEnd()

        getCallStat(call)?.let {
            statHelper?.callException(it, ioe)
            if (!it.bodyException) {
                CallStatUtils.getTimeline(call)?.let { timeline ->
                    requestTime = timeline.getResponseHeadersStartTime() - timeline.getRequestStartTime()
                    responseHeaderTime = 0L
                    recordTimings(it)
                }
                statHelper?.callEnd(it, false)
            }

            // The failed body is reported whether or not bodyException was set. A call that had
            // already ended at its headers still gets a failed body report.
            if (isQuicProtocol(it.commonStat.protocol)) {
                statHelper?.callQuicBody(it, false)
            } else {
                statHelper?.callHttpBody(it, false)
            }
        }
    }

    /**
     * Header and body callbacks for the request only forward the event and mark the timeline. The
     * marks are read back through timeline getters in later callbacks.
     */
    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        delegate?.requestHeadersStart(call)
        eventDispatcher?.dispatch(EventType.REQUEST_HEADER_START, newCallTags(call))
        httpStatTracker?.onRequestHeadersStart(call)
        CallStatUtils.getTimeline(call)?.markRequestHeadersStart()
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        delegate?.requestHeadersEnd(call, request)
        eventDispatcher?.dispatch(EventType.REQUEST_HEADER_END, newCallTags(call), request)
        httpStatTracker?.onRequestHeadersEnd(call, request)
        CallStatUtils.getTimeline(call)?.markRequestHeadersEnd()
    }

    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        delegate?.requestBodyStart(call)
        eventDispatcher?.dispatch(EventType.REQUEST_BODY_START, newCallTags(call))
        httpStatTracker?.onRequestBodyStart(call)
        CallStatUtils.getTimeline(call)?.markRequestBodyStart()
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        delegate?.requestBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(EventType.REQUEST_BODY_END, newCallTags(call), byteCount)
        httpStatTracker?.onRequestBodyEnd(call, byteCount)
        CallStatUtils.getTimeline(call)?.markRequestBodyEnd()
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        delegate?.dnsStart(call, domainName)
        eventDispatcher?.dispatch(EventType.DNS_START, newCallTags(call), domainName)
        httpStatTracker?.onDnsStart(call, domainName)
        CallStatUtils.getTimeline(call)?.markDnsStart()

        // Stores the name being looked up as the QUIC domain. connectionAcquired may overwrite it
        // with the address's host name.
        getCallStat(call)?.let {
            it.quicStat.setQuicDomain(domainName)
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        delegate?.dnsEnd(call, domainName, inetAddressList)
        eventDispatcher?.dispatch(EventType.DNS_END, newCallTags(call), domainName, inetAddressList)
        httpStatTracker?.onDnsEnd(call, domainName, inetAddressList)
        CallStatUtils.getTimeline(call)?.markDnsEnd()

        // For example, a first lookup of 40 leaves dnsTime at 40. A second lookup of 15 in the
        // same call sets extraTime's dns to 15 and dnsTime to 15. The QUIC DNS time always holds
        // the latest lookup.
        getCallStat(call)?.let { stat ->
            CallStatUtils.getTimeline(call)?.let { timeline ->
                val dnsTimeConsume = timeline.getDnsEndTime() - timeline.getDnsStartTime()
                // A repeated lookup within the same call is also kept as extra time
                if (dnsTime > 0) {
                    extraTime.setDns(dnsTimeConsume)
                }
                dnsTime = dnsTimeConsume
                stat.quicStat.setQuicDnsTime(dnsTimeConsume)
            }
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        delegate?.connectStart(call, inetSocketAddress, proxy)
        eventDispatcher?.dispatch(EventType.CONNECTION_START, newCallTags(call), inetSocketAddress, proxy)
        httpStatTracker?.onConnectStart(call, inetSocketAddress, proxy)
        CallStatUtils.getTimeline(call)?.markConnectStart()
        // The RTT stored on the call is zeroed for each connect attempt, so a value from an
        // earlier connection is not read back by connectFailed for this attempt.
        CallStatUtils.setQuicRtt(call, 0L)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        delegate?.connectionAcquired(call, connection)

        // The network type is saved on the call before anything else reads the connection, so it
        // is present even when no CallStat exists.
        CallStatUtils.setNetworkType(call, connection.route().address().network)

        eventDispatcher?.dispatch(
            EventType.CONNECTION_ACQUIRED, newCallTags(call),
            connection.route().socketAddress() ?: ""
        )
        httpStatTracker?.onConnectionAcquired(call, connection)

        // A missing address is turned into a non-null string, so targetIp and the reported IP are
        // never null.
        val ip = ValueUtils.toNonNullString(connection.route().socketAddress().address?.hostAddress)

        getCallStat(call)?.let { stat ->
            stat.commonStat.targetIp = ip
            stat.commonStat.protocol = ValueUtils.toNonNullString(connection.protocol()?.name)

            // extraTimes gets one entry per acquired or failed connection. The reset after it
            // makes repeated phases count per connection, not per call.
            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            // A missing route DNS type is first turned into a non-null Int before
            // DnsType.fromValue maps it.
            statHelper?.connAcquire(
                stat,
                ip,
                DnsType.fromValue(ValueUtils.toNonNullInt(connection.route().dnsType)),
                connection.route().address().network
            )

            // Only a QuicConnection provides an RTT. It is stored on the call, where connectFailed
            // reads it back, and on the QUIC stat.
            if (connection is QuicConnection) {
                val rtt = connection.getRtt()
                CallStatUtils.setQuicRtt(call, rtt)
                stat.quicStat.setQuicRtt(rtt)
            }
            // InetAddress.hostName may do a reverse lookup when the address was created without a
            // name.
            connection.route().socketAddress().address?.hostName?.let {
                stat.quicStat.setQuicDomain(it)
            }
        }

        // Runs even without a CallStat, so the target IP is reported for every acquired
        // connection.
        NetworkStatReporter.reportTargetIp(call.request(), ip)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        delegate?.connectionReleased(call, connection)
        eventDispatcher?.dispatch(EventType.CONNECTION_RELEASED, newCallTags(call), connection)
        httpStatTracker?.onConnectionReleased(call, connection)
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        delegate?.connectEnd(call, inetSocketAddress, proxy, protocol)
        eventDispatcher?.dispatch(
            EventType.CONNECTION_END, newCallTags(call), inetSocketAddress, proxy, protocol ?: Any(),
            call.request().url.toString()
        )
        httpStatTracker?.onConnectEnd(call, inetSocketAddress, proxy, protocol)
        CallStatUtils.getTimeline(call)?.markConnectEnd()

        // Same pattern as dnsEnd. A second connect in the same call moves its duration into
        // extraTime's connect slot, and the QUIC connect time keeps the latest value.
        CallStatUtils.getCallStat(call)?.let { stat ->
            CallStatUtils.getTimeline(call)?.let { timeline ->
                val connectTimeConsume = timeline.getConnectEndTime() - timeline.getConnectStartTime()
                if (connectTime > 0) {
                    extraTime.setConnect(connectTimeConsume)
                }
                connectTime = connectTimeConsume
                stat.quicStat.setQuicConnectTime(connectTimeConsume)
            }
        }
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        delegate?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        eventDispatcher?.dispatch(EventType.CONNECTION_FAILED, newCallTags(call), inetSocketAddress, proxy, ioe)
        httpStatTracker?.onConnectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        CallStatUtils.getTimeline(call)?.markConnectFailed()

        // The RTT is copied only if the protocol from an earlier attempt was QUIC. This check must
        // come before the protocol is replaced below.
        CallStatUtils.getCallStat(call)?.let { stat ->
            stat.commonStat.targetIp = CallStatUtils.getTargetIp(call) ?: ""
            if (isQuicProtocol(stat.commonStat.protocol)) {
                stat.quicStat.setQuicRtt(CallStatUtils.getQuicRtt(call) ?: 0L)
            }
            // The failing attempt's protocol, or "HTTP" when it is null, becomes the stat's
            // protocol. Later QUIC or HTTP branch choices then follow this attempt.
            stat.commonStat.protocol = protocol?.name ?: "HTTP"

            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            // The DNS type here comes from the value stored on the call, not from a route, because
            // no connection was acquired.
            statHelper?.connFailed(
                stat,
                ValueUtils.toNonNullString(inetSocketAddress.address?.hostAddress),
                DnsType.fromValue(ValueUtils.toNonNullInt(CallStatUtils.getDnsType(call))),
                ioe
            )
        }
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        delegate?.secureConnectStart(call)
        eventDispatcher?.dispatch(EventType.SECURE_CONNECT_START, newCallTags(call))
        httpStatTracker?.onSecureConnectStart(call)
        CallStatUtils.getTimeline(call)?.markSecureConnectStart()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        delegate?.secureConnectEnd(call, handshake)
        eventDispatcher?.dispatch(
            EventType.SECURE_CONNECT_END, newCallTags(call),
            handshake ?: Any(), call.request().url.toString()
        )
        httpStatTracker?.onSecureConnectEnd(call, handshake)
        CallStatUtils.getTimeline(call)?.markSecureConnectEnd()

        // Only the presence of a stat is checked. TLS time is kept in tlsTime and extraTime and
        // has no QUIC counterpart.
        if (CallStatUtils.getCallStat(call) != null) {
            CallStatUtils.getTimeline(call)?.let { timeline ->
                val tlsTimeConsume = timeline.getTlsEndTime() - timeline.getTlsStartTime()
                if (tlsTime > 0) {
                    extraTime.setTls(tlsTimeConsume)
                }
                tlsTime = tlsTimeConsume
            }
        }
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        delegate?.responseHeadersStart(call)
        eventDispatcher?.dispatch(EventType.RESPONSE_HEADER_START, newCallTags(call))
        httpStatTracker?.onResponseHeadersStart(call)
        CallStatUtils.getTimeline(call)?.markResponseHeadersStart()

        // For example, a request start at 250 and a header start at 300 give a requestTime of 50.
        if (getCallStat(call) != null) {
            CallStatUtils.getTimeline(call)?.let { timeline ->
                requestTime = timeline.getResponseHeadersStartTime() - timeline.getRequestStartTime()
            }
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        delegate?.responseHeadersEnd(call, response)
        eventDispatcher?.dispatch(EventType.RESPONSE_HEADER_END, newCallTags(call), response)
        httpStatTracker?.onResponseHeadersEnd(call, response)
        CallStatUtils.getTimeline(call)?.markResponseHeadersEnd()

        // Runs even without a CallStat, so the response code is reported for every response.
        NetworkStatReporter.reportResponseCode(call.request(), ValueUtils.toNonNullInt(response.code))

        getCallStat(call)?.let {
            val code = ValueUtils.toNonNullInt(response.code)
            statHelper?.callResponseHeadersEnd(it, code)

            CallStatUtils.getTimeline(call)?.let { timeline ->
                if (isQuicProtocol(it.commonStat.protocol)) {
                    // The QUIC header time is measured from request start to header end, the same
                    // span as responseHeaderTime. QUIC completion is reported as successful here,
                    // whatever the code.
                    it.quicStat.setQuicHeaderTime(timeline.getResponseHeadersEndTime() - timeline.getRequestStartTime())
                    statHelper?.callQuicEnd(it, true)
                }
                // For example, a request start at 1000 and a header end at 1120 give a
                // responseHeaderTime of 120.
                responseHeaderTime = timeline.getResponseHeadersEndTime() - timeline.getRequestStartTime()
            }

            // Redirects continue the call; any other code finishes it here
            if (code !in 300..399) {
                recordTimings(it)
                statHelper?.callEnd(it, true)
                // Marks the stat as already recorded and ended. callFailed then skips its own
                // recording and its failed callEnd, and only reports the exception and the body.
                it.bodyException = true
            }
        }
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        delegate?.responseBodyStart(call)
        eventDispatcher?.dispatch(EventType.RESPONSE_BODY_START, newCallTags(call))
        httpStatTracker?.onResponseBodyStart(call)
        CallStatUtils.getTimeline(call)?.markResponseBodyStart()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        delegate?.responseBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(EventType.RESPONSE_BODY_END, newCallTags(call), byteCount)
        httpStatTracker?.onResponseBodyEnd(call, byteCount)
        CallStatUtils.getTimeline(call)?.markResponseBodyEnd()
    }

    override fun newSteam(call: Call) {
        super.newSteam(call)
        delegate?.newSteam(call)
        httpStatTracker?.onNewStream(call)

        // With more than one protocol on the stat, the current attempt's timings are saved and
        // cleared before the new stream starts. With one or none, the fields keep accumulating.
        getCallStat(call)?.let { stat ->
            if (stat.commonStat.protocols.size > 1) {
                recordTimings(stat)
                resetTimings(stat)
            }
        }
    }

    /**
     * These three callbacks reach only the delegate and the tracker. They dispatch no event, mark
     * no timeline and touch no CallStat.
     */
    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        delegate?.connectSocketEnd(call, inetSocketAddress, proxy)
        httpStatTracker?.onConnectSocketEnd(call, inetSocketAddress, proxy)
    }

    override fun requestEnd(call: Call, success: Boolean) {
        super.requestEnd(call, success)
        delegate?.requestEnd(call, success)
        httpStatTracker?.onRequestEnd(call, success)
    }

    override fun responseEnd(call: Call, success: Boolean, response: Response?) {
        super.responseEnd(call, success, response)
        delegate?.responseEnd(call, success, response)
        httpStatTracker?.onResponseEnd(call, success, response)
    }
}
