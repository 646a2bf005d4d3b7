/*
 * Holds the outcome of one check. Code -1 or a non-200 status comes with null items and
 * maxVersion; 200 comes with both set.
 */
package com.heytap.nearx.cloudconfig.bean

/**
 * The server's answer to a check: code is the HTTP status.
 */
class UpdateResponse(
    private val code: Int,
    private val items: List<ConfigItem>?,
    private val maxVersion: Int?
) {
    fun code(): Int = code

    fun items(): List<ConfigItem>? = items

    fun maxVersion(): Int? = maxVersion
}
