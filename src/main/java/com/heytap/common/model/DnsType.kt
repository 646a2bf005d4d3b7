/*
 * Maps each resolution kind to the integer stored for it. fromValue turns a stored integer back,
 * so 0 gives TYPE_LOCAL, 1 gives TYPE_HTTP and 7 gives TYPE_LOCAL.
 */
package com.heytap.common.model

/**
 * How a connection's address was resolved.
 */
enum class DnsType(val value: Int) {
    TYPE_LOCAL(0),
    TYPE_HTTP(1);

    companion object {
        /**
         * An unknown value is taken as a local lookup.
         */
        fun fromValue(value: Int): DnsType {
            return values().firstOrNull { it.value == value } ?: TYPE_LOCAL
        }
    }
}
