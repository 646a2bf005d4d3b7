/*
 * Works on a CallStat owned by one call. callStart creates it, the conn and call methods add to
 * its CommonStat and QuicStat, and the end and body methods log it.
 */
package com.heytap.nearx.taphttp.statitics

import com.heytap.common.Logger
import com.heytap.common.model.DnsType
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.CommonStat
import java.io.IOException

/**
 * Makes each call's CallStat, records what the listener hands it, and reports results as one
 * logger.info line of the CallStat's values.
 */
class HttpStatHelper(val logger: Logger) {

    fun callStart(host: String, path: String, networkType: String): CallStat {
        return CallStat(CommonStat(host, path, networkType))
    }

    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: String) {
        // Each entry has the form ip/DnsType/network, for example <ip>/TYPE_LOCAL/WIFI. A failure
        // puts the exception text in the last place.
        stat.commonStat.connections.add("$ip/$dnsType/$network")
        // Copies the protocol currently set, which is empty until something sets it.
        stat.commonStat.protocols.add(stat.commonStat.protocol)
    }

    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, ioe: IOException) {
        stat.commonStat.connections.add("$ip/$dnsType/$ioe")
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        stat.commonStat.code = code
    }

    fun callException(stat: CallStat, ioe: IOException) {
        stat.commonStat.error = ioe.toString()
        // A QUIC call keeps every error in quicStat, while error holds only the latest one.
        if (stat.commonStat.protocol.equals("QUIC", ignoreCase = true)) {
            stat.quicStat.getQuicErrorMessage().add(ioe.toString())
        }
    }

    fun callEnd(stat: CallStat, success: Boolean) = report("callEnd", stat, success)

    fun callQuicEnd(stat: CallStat, success: Boolean) = report("callQuicEnd", stat, success)

    /** The body is reported only for a call whose response headers ended. */
    fun callHttpBody(stat: CallStat, success: Boolean) {
        if (stat.bodyException) report("callHttpBody", stat, success)
    }

    fun callQuicBody(stat: CallStat, success: Boolean) {
        if (stat.bodyException) report("callQuicBody", stat, success)
    }

    private fun report(event: String, stat: CallStat, success: Boolean) {
        // The whole CallStat goes on one line, through the toString of the data classes.
        logger.info(TAG, "$event success=$success $stat")
    }

    private companion object {
        const val TAG = "HttpStat"
    }
}
