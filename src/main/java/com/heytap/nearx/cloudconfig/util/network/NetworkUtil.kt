/*
 * Names the current connection type for event maps, from the active network's info.
 */
package com.heytap.nearx.cloudconfig.util.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /**
     * "WIFI" on Wi-Fi, "MOBILE" on a mobile network, "UNKNOWN" with no connected network, else "OTHER".
     */
    @Suppress("DEPRECATION")
    fun networkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is deprecated, hence the suppression. It is null when no network is
        // active, which maps to UNKNOWN, and types such as ethernet fall to OTHER.
        val info = manager.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> "UNKNOWN"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            info.type == ConnectivityManager.TYPE_MOBILE -> "MOBILE"
            else -> "OTHER"
        }
    }
}
