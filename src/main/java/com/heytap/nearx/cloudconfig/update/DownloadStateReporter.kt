/*
 * One reporter follows one item. ConfigDownloader and ConfigHandler set its state and error, and
 * buildEventMap turns both into strings for an event.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.util.network.NetworkUtil

/**
 * The state of one config's download and store, and the event map that records it.
 */
class DownloadStateReporter(private val item: ConfigItem) {
    private var state = 0
    private var error: Throwable? = null

    fun setState(state: Int) {
        this.state = state
    }

    fun state(): Int = state

    fun onError(t: Throwable) {
        error = t
    }

    /**
     * Success means no error and a non-negative state. A fresh reporter (state 0) counts as
     * successful, and every failure state is negative.
     */
    fun isSuccess(): Boolean = error == null && state >= 0

    fun errorMessage(): String = error?.toString() ?: ""

    fun buildEventMap(context: Context): Map<String, String> {
        // Null item fields become the text null through toString. net_type is read at the moment
        // the map is built.
        val map = mutableMapOf(
            "config_id" to item.configId().toString(),
            "version" to item.version().toString(),
            "type" to item.type().toString(),
            "state" to state.toString(),
            "net_type" to NetworkUtil.networkType(context)
        )
        // The error key appears only once onError has been called.
        error?.let { map["error"] = it.toString() }
        return map
    }

    companion object {
        const val STATE_DOWNLOADED = 1
        const val STATE_STORED = 2
        const val STATE_DOWNLOAD_FAILED = -4
        const val STATE_SIGNATURE_FAILED = -6
        const val STATE_STORE_FAILED = -7
    }
}
