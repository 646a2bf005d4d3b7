/*
 * Supplies error and event hooks. createReporter by default makes a fresh DownloadStateReporter
 * per item, and an implementer may replace it.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigItem

/**
 * The caller's part of an update; handed in by the library's caller.
 */
interface UpdateLogic {
    fun onUnexpectedException(message: String, throwable: Throwable)

    fun createReporter(item: ConfigItem): DownloadStateReporter = DownloadStateReporter(item)

    fun recordCustomEvent(context: Context, category: String, event: String, map: Map<String, String>)
}
