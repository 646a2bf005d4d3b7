/*
 * Receives the steps of one update round: a config being checked, no host on the current network,
 * a download starting, an old version's files removed, and a config's final state with its cause.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * Told of every outcome of an update; handed in by the library's caller.
 */
interface ConfigStateListener {
    fun onConfigChecking(configId: String)

    fun onHostUnavailable(networkType: String)

    fun onConfigDownloading(type: Int, configId: String, version: Int)

    fun onConfigFileCleaned(type: Int, configId: String, version: Int, path: String)

    fun onConfigStateChanged(type: Int, configId: String, state: Int, throwable: Throwable)
}
