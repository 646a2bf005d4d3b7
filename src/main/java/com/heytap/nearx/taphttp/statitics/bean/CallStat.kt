/*
 * Plain holders of one call's results, filled by HttpStatHelper and the listener and logged whole
 * through toString. CallStat joins the common part with the HTTP and QUIC parts. copy() is
 * shallow, so a copy shares the same lists.
 */
package com.heytap.nearx.taphttp.statitics.bean

/**
 * What one call recorded. bodyException is set once the call's response headers ended, so that its
 * body result is reported.
 */
data class CallStat(
    val commonStat: CommonStat,
    val httpStat: HttpStat = HttpStat(),
    val quicStat: QuicStat = QuicStat(),
    var bodyException: Boolean = false
)

/**
 * code stays 0 and error stays empty until a response or an exception is recorded.
 */
data class CommonStat(
    val host: String,
    val path: String,
    val networkType: String,
    var protocol: String = "",
    var targetIp: String = "",
    val protocols: MutableList<String> = mutableListOf(),
    /** One entry per acquired or failed connection: its IP, DNS type, and network or error. */
    val connections: MutableList<String> = mutableListOf(),
    var code: Int = 0,
    var error: String = ""
)

/**
 * Each list can take several entries, kept in the order added; bodyTime holds a single value.
 */
data class HttpStat(
    val dnsTimes: MutableList<Long> = mutableListOf(),
    val connectTimes: MutableList<Long> = mutableListOf(),
    val tlsTimes: MutableList<Long> = mutableListOf(),
    val requestTimes: MutableList<Long> = mutableListOf(),
    val responseHeaderTimes: MutableList<Long> = mutableListOf(),
    val extraTimes: MutableList<String> = mutableListOf(),
    var bodyTime: Long = 0L
)

/**
 * The fields are private with setters only. Outside code reaches them only through the error list
 * and toString, which covers every constructor property.
 */
data class QuicStat(
    private var startTime: Long = 0L,
    private var domain: String = "",
    private var dnsTime: Long = 0L,
    private var connectTime: Long = 0L,
    private var rtt: Long = 0L,
    private var headerTime: Long = 0L,
    private var bodyTime: Long = 0L,
    private val errorMessages: MutableList<String> = mutableListOf()
) {
    fun setQuicStartTime(time: Long) { startTime = time }
    fun setQuicDomain(name: String) { domain = name }
    fun setQuicDnsTime(time: Long) { dnsTime = time }
    fun setQuicConnectTime(time: Long) { connectTime = time }
    fun setQuicRtt(time: Long) { rtt = time }
    fun setQuicHeaderTime(time: Long) { headerTime = time }
    fun setQuicBodyTime(time: Long) { bodyTime = time }
    fun getQuicErrorMessage(): MutableList<String> = errorMessages
}
