/*
 * Attaches stats, a timeline and connection facts to a Call without changing Call. Each call maps
 * to one CallValues holder, created on first use by any getter or setter.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.util.WeakHashMap

/**
 * The values kept per call. Calls are held weakly, so a finished call is dropped with its values.
 */
object CallStatUtils {

    private class CallValues {
        var callStat: CallStat? = null
        var timeline: CallTimeline? = null
        var quicRtt: Long? = null
        var networkType: String? = null
        var targetIp: String? = null
        var dnsType: Int? = null
    }

    /**
     * Weak keys let an unreachable Call and its values be collected. WeakHashMap is not
     * synchronized, hence the lock in of.
     */
    private val values = WeakHashMap<Call, CallValues>()

    /**
     * Only lookup and creation are locked; the fields are then read or written outside the lock.
     */
    private fun of(call: Call): CallValues = synchronized(values) {
        values.getOrPut(call) { CallValues() }
    }

    /**
     * Getters also create an empty holder, so reading a call never seen before returns null and
     * leaves an entry behind.
     */
    fun getCallStat(call: Call): CallStat? = of(call).callStat

    fun setCallStat(call: Call, stat: CallStat) {
        of(call).callStat = stat
    }

    fun getTimeline(call: Call): CallTimeline? = of(call).timeline

    fun setTimeline(call: Call, timeline: CallTimeline) {
        of(call).timeline = timeline
    }

    fun getQuicRtt(call: Call): Long? = of(call).quicRtt

    fun setQuicRtt(call: Call, rtt: Long) {
        of(call).quicRtt = rtt
    }

    fun setNetworkType(call: Call, networkType: String) {
        of(call).networkType = networkType
    }

    fun getTargetIp(call: Call): String? = of(call).targetIp

    fun setTargetIp(call: Call, ip: String) {
        of(call).targetIp = ip
    }

    fun getDnsType(call: Call): Int? = of(call).dnsType

    fun setDnsType(call: Call, dnsType: Int) {
        of(call).dnsType = dnsType
    }
}
