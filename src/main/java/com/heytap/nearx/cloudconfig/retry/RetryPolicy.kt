/*
 * The three calls clear the retry state, plan a retry at a time the caller gives as a string, and
 * bound download retries.
 */
package com.heytap.nearx.cloudconfig.retry

/**
 * Decides when a failed update is tried again; handed in by the library's caller.
 */
interface RetryPolicy {
    fun reset()

    fun scheduleRetry(time: String)

    /** How many more times a failed download is tried. */
    fun retryTime(): Long
}
