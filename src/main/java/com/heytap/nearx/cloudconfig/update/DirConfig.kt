/*
 * Keeps a product's stored configs under filesDir/nearx_config/<productId> and its settings in a
 * private SharedPreferences file named after the same product.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import java.io.File

/**
 * The product's folder of stored configs, one folder per config holding a file or folder per
 * version, and its settings. retryDeferred: with a Wi-Fi-only item skipped, wait for Wi-Fi instead
 * of scheduling a timed retry.
 */
class DirConfig(context: Context, private val productId: String, private val retryDeferred: Boolean = false) {
    private val root = File(context.filesDir, "nearx_config/$productId")
    private val prefs = context.getSharedPreferences("nearx_config_$productId", Context.MODE_PRIVATE)
    /**
     * Reads -1 when no skip type was ever committed.
     */
    private var networkSkipType = prefs.getInt(KEY_SKIP_TYPE, -1)

    fun productId(): String = productId

    /**
     * Gives root/<configId>/<version>. The type does not change the path, so version 3 of abc is
     * root/abc/3 for every type.
     */
    fun configFilePath(configId: String, version: Int, type: Int): String = File(root, "$configId/$version").path

    /** The highest version stored on disk, 0 when none. */
    fun getConfigVersion(configId: String): Int {
        // Only entry names that parse as integers count: with entries 2, 3 and 3.tmp the result is
        // 3. A missing folder gives 0.
        return File(root, configId).list()?.mapNotNull { it.toIntOrNull() }?.maxOrNull() ?: 0
    }

    fun deleteConfigFile(configId: String, type: Int, file: File) {
        file.deleteRecursively()
    }

    fun updateMaxVersion(version: Int) {
        prefs.edit().putInt(KEY_MAX_VERSION, version).apply()
    }

    /**
     * Changes only the in-memory value. commit writes it, so a skip type set without commit is
     * lost with this object.
     */
    fun setNetworkSkipType(type: Int) {
        networkSkipType = type
    }

    fun networkSkipType(): Int = networkSkipType

    fun isRetryDeferred(): Boolean = retryDeferred

    fun commit() {
        prefs.edit().putInt(KEY_SKIP_TYPE, networkSkipType).apply()
    }

    private companion object {
        const val KEY_MAX_VERSION = "max_version"
        const val KEY_SKIP_TYPE = "network_skip_type"
    }
}
