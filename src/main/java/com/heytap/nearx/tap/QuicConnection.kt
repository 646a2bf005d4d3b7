package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route

/**
 * A QUIC connection of the client, with the round-trip time it measured.
 */
class QuicConnection(route: Route, private val rtt: Long) : Connection(route, Protocol.QUIC) {

    fun getRtt(): Long = rtt
}
