/*
 * Holds one config code and version, sent as config_code and version in a check request.
 */
package com.heytap.nearx.cloudconfig.bean

data class ConfigRequestItem(private val code: String?, val version: Int) {
    fun configCode(): String? = code
}
