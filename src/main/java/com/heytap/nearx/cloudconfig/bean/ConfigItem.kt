/*
 * Every field may be null. ConfigDownloader and ConfigHandler read id, version and type with !!,
 * so an item missing one of them throws there.
 */
package com.heytap.nearx.cloudconfig.bean

/**
 * A config as the server describes it: type 1 a database, 2 a zip of files, 3 a plugin package;
 * netType 1 downloads on Wi-Fi only.
 */
data class ConfigItem(
    private val configId: String?,
    private val version: Int?,
    private val type: Int?,
    private val netType: Int?,
    val url: String?,
    val signature: String?
) {
    fun configId(): String? = configId

    fun version(): Int? = version

    fun type(): Int? = type

    fun netType(): Int? = netType
}
