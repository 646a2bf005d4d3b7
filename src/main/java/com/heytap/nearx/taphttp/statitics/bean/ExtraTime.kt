/*
 * Collects up to three durations for one attempt and prints only those that were set.
 */
package com.heytap.nearx.taphttp.statitics.bean

/**
 * The durations of repeated steps within one connection attempt.
 */
class ExtraTime {
    private var dns: Long? = null
    private var connect: Long? = null
    private var tls: Long? = null

    fun setDns(time: Long) { dns = time }
    fun setConnect(time: Long) { connect = time }
    fun setTls(time: Long) { tls = time }

    /**
     * Lets one instance serve the next attempt; afterwards toString is empty again.
     */
    fun reset() {
        dns = null
        connect = null
        tls = null
    }

    /** Names only what was set, for example "dns=25,tls=12"; empty when nothing was. */
    override fun toString(): String = listOfNotNull(
        dns?.let { "dns=$it" }, connect?.let { "connect=$it" }, tls?.let { "tls=$it" }
    ).joinToString(",")
}
