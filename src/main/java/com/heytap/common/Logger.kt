/*
 * Sends debug lines to Log.d and info lines to Log.i, passing tag and message through unchanged.
 */
package com.heytap.common

import android.util.Log

/**
 * Writes the library's log lines to android.util.Log.
 */
class Logger {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
