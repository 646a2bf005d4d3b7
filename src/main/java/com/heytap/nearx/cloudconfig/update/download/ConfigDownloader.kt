/*
 * Fetches a config item's file, verifies it against the item's signature and leaves it as a .tmp
 * file for a ConfigHandler to store. Every outcome is returned as a DownloadResult and also
 * written to the reporter.
 */
package com.heytap.nearx.cloudconfig.update.download

import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.update.DirConfig
import com.heytap.nearx.cloudconfig.update.DownloadStateReporter
import com.heytap.nearx.http.HttpClient
import java.io.File
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * On failure filePath is empty; on success it is the path of the .tmp file.
 */
class DownloadResult(private val success: Boolean, private val item: ConfigItem, private val filePath: String) {
    fun isSuccess(): Boolean = success

    fun configInfo(): ConfigItem = item

    fun filePath(): String = filePath
}

/**
 * Downloads one config, checks its HMAC-SHA256 signature (keyed by the hex signatureKey) and
 * writes it beside its target. Failures are recorded on the reporter.
 */
class ConfigDownloader(
    private val dirConfig: DirConfig,
    private val httpClient: HttpClient,
    private val reporter: DownloadStateReporter,
    private val item: ConfigItem,
    private val signatureKey: String,
    private val retryTime: Int
) {

    /** Tries once, then up to retryTime more times. */
    fun download(): DownloadResult {
        // This error is kept only if no attempt runs. That happens when retryTime is negative,
        // since repeat then does nothing.
        var error: Throwable = IOException("no download attempt for ${item.configId()}")
        // With retryTime 2 the URL is fetched at most three times, and only the last error is
        // reported.
        repeat(retryTime + 1) {
            try {
                val response = httpClient.execute(item.url!!)
                if (response.code == 200) {
                    // This return leaves download itself because repeat is inline. A 200 ends the
                    // loop even if the signature then fails.
                    return save(response.body)
                }
                error = IOException("HTTP ${response.code} for ${item.url}")
            } catch (e: IOException) {
                error = e
            }
        }
        return fail(DownloadStateReporter.STATE_DOWNLOAD_FAILED, error)
    }

    private fun save(bytes: ByteArray): DownloadResult {
        // A null item signature never matches, so such an item always fails here.
        if (!signature(bytes).equals(item.signature, ignoreCase = true)) {
            return fail(DownloadStateReporter.STATE_SIGNATURE_FAILED,
                SecurityException("signature of ${item.configId()} does not match"))
        }
        // The .tmp file sits beside the version folder, for example root/abc/3.tmp for version 3.
        // getConfigVersion reads only integer names, so it ignores this file.
        val file = File(dirConfig.configFilePath(item.configId()!!, item.version()!!, item.type()!!) + ".tmp")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        reporter.setState(DownloadStateReporter.STATE_DOWNLOADED)
        return DownloadResult(true, item, file.path)
    }

    private fun fail(state: Int, error: Throwable): DownloadResult {
        reporter.setState(state)
        reporter.onError(error)
        return DownloadResult(false, item, "")
    }

    private fun signature(bytes: ByteArray): String {
        // Each pair of hex digits gives one byte, so a 64-digit key yields a 32-byte HMAC key.
        val key = signatureKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Formats each MAC byte as two lowercase hex digits, 64 characters in all. The comparison
        // in save ignores case.
        return mac.doFinal(bytes).joinToString("") { "%02x".format(it) }
    }
}
