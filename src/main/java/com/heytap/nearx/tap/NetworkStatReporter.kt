/*
 * Writes network facts about a request to the Android info log, one line per call, each starting
 * with the request's URL.
 */
package com.heytap.nearx.tap

import android.util.Log
import com.heytap.nearx.okhttp3.Request

object NetworkStatReporter {
    private const val TAG = "NetworkStat"

    fun reportTargetIp(request: Request, ip: String) {
        Log.i(TAG, "${request.url} targetIp=$ip")
    }

    fun reportResponseCode(request: Request, code: Int) {
        Log.i(TAG, "${request.url} code=$code")
    }
}
