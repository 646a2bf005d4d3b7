package com.heytap.nearx.cloudconfig.api

/**
 * Handed in by the library's caller.
 */
interface AreaHostProvider {
    /** The config server's base URL, or null or empty when none is known. */
    fun host(): String?
}
