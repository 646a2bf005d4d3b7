/*
 * Checks a remote server for newer config versions and pulls the changed configs onto the device.
 * updateConfigs hands the work to a background executor, which builds request items from locally
 * stored versions and calls checkUpdate unless no host is available. checkUpdate skips codes
 * already in flight, sends the request, and checks that the response covers every requested code.
 * downloadConfigs then compares server and local versions per item to download, delete, or just
 * report a state. Each download runs through ConfigDownloader and a handler picked by item type,
 * and the overall outcome drives the max-version update, the stored network skip type, retry
 * scheduling and the final dirConfig.commit.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.http.HttpClient
import com.heytap.nearx.cloudconfig.api.AreaHostProvider
import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem
import com.heytap.nearx.cloudconfig.bean.UpdateResponse
import com.heytap.nearx.cloudconfig.util.network.NetworkUtil
import com.heytap.nearx.cloudconfig.executor.TaskExecutor
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.update.download.ConfigDownloader
import com.heytap.nearx.cloudconfig.update.download.DatabaseConfigHandler
import com.heytap.nearx.cloudconfig.update.download.PluginConfigHandler
import com.heytap.nearx.cloudconfig.update.download.ZipConfigHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * All collaborators are injected, and the mutable state shared across calls lives in concurrent
 * collections, so overlapping updateConfigs calls can run against one instance.
 */
class ConfigUpdater(
        private val dirConfig: DirConfig,
        private val logger: Logger,
        private val stateListener: ConfigStateListener,
        private val httpClient: HttpClient,
        private val areaHost: AreaHostProvider,
        private val retryPolicy: RetryPolicy,
        private val checkUpdateRequest: CheckUpdateRequest,
        private val signatureKey: String,
        private val updateLogic: UpdateLogic) {

    /**
     * Network markers collected during downloads: 0 after a failure on an "UNKNOWN" network, 1 for
     * Wi-Fi-only items; checkUpdate only asks whether 1 is present.
     */
    private val skipNetworkTypes = CopyOnWriteArrayList<Int>()

    /**
     * Ids of configs whose download has started; entries are added in downloadConfigs and removed
     * by removeDownloading, both under lock.
     */
    private val downloadingIds = CopyOnWriteArrayList<String>()
    private val lock = ByteArray(0)
    /**
     * Codes with a check request currently outstanding, used to keep overlapping checkUpdate calls
     * from requesting the same code twice.
     */
    private val requestingCodes = CopyOnWriteArraySet<String?>()

    private fun localVersion(configId: String): Int {
        return dirConfig.getConfigVersion(configId)
    }

    // Asks the server for updates of the given items and downloads the changed configs.
    private fun checkUpdate(context: Context, requestItems: List<ConfigRequestItem>) {
        try {
            val checkingItems = arrayListOf<ConfigRequestItem>()
            // The membership test and the add happen under one lock on the set, so two concurrent
            // calls cannot both claim a code; a call whose codes are all in flight returns before
            // any network work.
            synchronized(requestingCodes) {
                requestItems.forEach {
                    if (!requestingCodes.contains(it.configCode())) {
                        checkingItems.add(it)
                    }
                }
                if (checkingItems.isEmpty()) {
                    return
                }
                // Each claimed code is announced through onConfigChecking; a null code is passed
                // as the text "null".
                requestingCodes.addAll(checkingItems.map { configItem ->
                    val code: String? = configItem.configCode()
                    stateListener.onConfigChecking(code.toString())
                    code
                })
            }
            logInfo("will checking $checkingItems", "Request")
            // The codes leave the in-flight set even when the request throws.
            val response: UpdateResponse = try {
                checkUpdateRequest.request(
                        areaHost.host(),
                        checkingItems,
                        dirConfig.productId())
            } finally {
                synchronized(requestingCodes) {
                    requestingCodes.removeAll(checkingItems.map {
                        it.configCode()
                    })
                }
            }
            // On a mismatch the whole response is dropped without a retry being scheduled, since
            // isResponseMatch has already reported state -11.
            if (!isResponseMatch(checkingItems, response)) return
            when (response.code()) {
                200 -> {
                    val updateList = response.items()
                    val maxVersion = response.maxVersion()
                    // A 200 reply with no items counts as a failed update for every requested
                    // code, which also schedules a retry, yet a positive maxVersion is still
                    // stored.
                    if (updateList.isNullOrEmpty()) {
                        logInfo("config update list is empty, need not to pull new configs", "Request")
                        reportUpdateFailed(checkingItems)
                        if (maxVersion != null && maxVersion > 0) {
                            dirConfig.updateMaxVersion(maxVersion)
                        }
                        return
                    }

                    // Without a positive maxVersion nothing is downloaded; only items whose
                    // version is zero or less are reported invalid, and a null version makes the
                    // !! throw into the outer catch.
                    if (maxVersion == null || maxVersion <= 0) {
                        logInfo("unavailable checkUpdate Request, maxVersion is 0", "Request")
                        updateList.filter {
                            it.version()!! <= 0
                        }.forEach {
                            reportInvalidConfig(it.configId()!!, it.type())
                        }
                        return
                    }
                    // maxVersion is stored and retries reset only when every item in the round
                    // succeeded; one failed download keeps the old max version so the next check
                    // asks again.
                    val downloadSucceeded = downloadConfigs(context, updateList)
                    if (downloadSucceeded) {
                        dirConfig.updateMaxVersion(maxVersion)
                        //clean skip
                        dirConfig.setNetworkSkipType(-1)
                        retryPolicy.reset()
                    } else {
                        //some download failed
                        if (skipNetworkTypes.contains(1)) {
                            dirConfig.setNetworkSkipType(1)
                        } else {
                            dirConfig.setNetworkSkipType(0)
                        }
                        // A retry is scheduled unless the skip type is 1 and dirConfig reports the
                        // retry as deferred.
                        if (dirConfig.networkSkipType() != 1 || !dirConfig.isRetryDeferred()) {
                            retryPolicy.scheduleRetry(System.currentTimeMillis().toString())
                        }
                    }
                    // Persists the max version and skip type written above in one step.
                    dirConfig.commit()
                }
                else -> {
                    logInfo("request failed, errorCode is ${response.code()}. please check network , request params or server response", "Request")
                    reportUpdateFailed(checkingItems)
                }
            }
        } catch (e: Exception) {
            logInfo("checkUpdateRequest failed, reason is $e", "Request")
            updateLogic.onUnexpectedException(e.message ?: "", e)

        }
    }

    private fun downloadConfigs(context: Context, updateList: List<ConfigItem>): Boolean {
        var downloadSuccess = true
        for (item in updateList) {
            // A null server version counts as 0, which falls through to the disabled-config report
            // at the end of the loop.
            val version = item.version() ?: 0
            val configId = item.configId()!!
            val localVersion = localVersion(configId)
            // Example: local 3 and server 5 downloads; local 5 and server 5 reports state -5;
            // local 7 and server 5 reports -8 with version 7 for type 3, or -5 for other types.
            if (version > 0) {
                if (localVersion == version) {
                    reportExists(item)
                    continue
                } else if (localVersion > version) {
                    if (item.type() == 3) {
                        reportDeleted(item, localVersion)
                        continue
                    }
                    reportExists(item)
                    continue
                }
                logInfo("start download ConfigItem: $item",
                        "Down[${item.configId()}]")
                stateListener.onConfigDownloading(item.type()!!, configId, version)
                synchronized(lock) {
                    downloadingIds.add(item.configId()!!)
                }
                // downloadConfig sits on the left of && so it runs for every item even after an
                // earlier failure; the flag only turns false and never back to true.
                downloadSuccess = downloadConfig(context, item) && downloadSuccess
                continue
            } else if (version == -1) {
                if (item.type() == 3) {
                    reportDeleted(item, localVersion)
                    continue
                }
                val localFile = File(dirConfig.configFilePath(
                        configId, localVersion, item.type()!!))
                if (localFile.exists()) {
                    //delete local config file
                    dirConfig.deleteConfigFile(
                            configId, item.type()!!,
                            localFile)
                    logInfo("start delete local ConfigItem: $localFile", "Clean")
                    stateListener.onConfigFileCleaned(item.type()!!, configId, version, localFile.path)
                } else {
                    logInfo("unavailable module was found $configId", "Clean")
                    reportDeleted(item, version)
                    continue
                }
                continue
            } else if (version == -2) {
                reportInvalidConfig(item.configId()!!, item.type())
                continue
            }

            // Version 0 reports state -3, with type defaulting to 0 when null.
            if (version == 0) {
                val tip = "后台已停用配置，配置项code [${item.configId()!!}]，请检查对应配置项是否正确！！"
                logger.d("DataSource", tip)
                stateListener.onConfigStateChanged(item.type() ?: 0,
                        item.configId()!!,
                        -3,
                        IllegalArgumentException(tip))
            }
        }

        return downloadSuccess
    }

    // Downloads one config item and stores it according to its type.
    private fun downloadConfig(context: Context, item: ConfigItem): Boolean {
        var success = true
        // The network type is read once before downloading and compared with the literal "WIFI"
        // for Wi-Fi-only items.
        val currentNetType = NetworkUtil.networkType(context)

        val configId = item.configId()
        val reporter = updateLogic.createReporter(item)
        val stage = "Down[$configId]"
        logInfo("检查网络状态: 当前为「${if (item.netType() == 1) "仅Wifi下载" else "有网络均可下载"}」",
                stage)
        // A Wi-Fi-only item (netType 1) on a network whose type is not "WIFI" is not downloaded,
        // reports state -12, and records 1 so the round's skip type becomes 1.
        if (item.netType() == 1 && currentNetType != "WIFI") {
            skipNetworkTypes.add(1)
            reporter.setState(-12)
            stateListener.onConfigStateChanged(item.type()!!,
                    item.configId()!!,
                    reporter.state(),
                    IllegalStateException("当前设备网络类型 [$currentNetType] 与下载配置项：${item.configId()}" +
                            " 设置网络类型 [WIFI]" +
                            " 不匹配 ,请检查当前设置网络...")
            )
            return false
        }
        // The retry count from the policy is passed to ConfigDownloader as an Int.
        try {
            val result = ConfigDownloader(
                    dirConfig,
                    httpClient,
                    reporter, item, signatureKey,
                    retryPolicy.retryTime().toInt()).download()
            // The handler chosen by type stores the downloaded result; the return value comes from
            // reporter.isSuccess() in finally, not from result.isSuccess().
            if (result.isSuccess()) {

                logInfo("配置项 [${result.configInfo()?.configId()}]下载校验成功，文件目录为: ${result.filePath()}",
                        stage)
                // Type 2 goes to ZipConfigHandler, 1 to DatabaseConfigHandler, 3 to
                // PluginConfigHandler; other types are only logged.
                when (item.type()) {
                    2 -> {
                        logInfo("解压配置项[${result.configInfo()?.configId()}] 并存放至文件目录", stage)
                        ZipConfigHandler(dirConfig, result, reporter).handle()
                    }
                    1 -> {
                        logInfo("解压配置项[${result.configInfo()?.configId()}] 并存放至 数据库", stage)
                        DatabaseConfigHandler(dirConfig, result, reporter).handle()
                    }
                    3 -> {
                        logInfo("解压配置项[${result.configInfo()?.configId()}] 存放至插件包目录", stage)
                        PluginConfigHandler(dirConfig, result, reporter).handle()
                    }
                    else -> {
                        logInfo("未知的配置项${result.configInfo()?.configId()}]，解压失败", stage)
                    }
                }
            } else {
                logInfo("配置项 [${result.configInfo()?.configId()}] 下载失败...", stage)
            }
        } catch (t: Throwable) {
            reporter.onError(t)
            return false
        } finally {
            // Failure is judged only by the reporter, so errors recorded there by the downloader
            // or handlers all land here and make the method return false.
            if (!reporter.isSuccess()) {
                success = false
                stateListener.onConfigStateChanged(item.type()!!,
                        item.configId()!!,
                        reporter.state(),
                        IllegalStateException("下载失败异常配置项：${item.configId()}," +
                                " 错误信息 ：message-> ${reporter.errorMessage()}")
                )
                // The network is read again because it may have changed during the download, and
                // the fresh value picks the skip marker.
                val currentNetwork = NetworkUtil.networkType(context)
                logInfo("cloudConfig:[${item.configId()!!}].... 下载失败了," +
                        "当前网络状态：$currentNetwork", stage)
                // remember the network types to skip for the next attempt
                if (currentNetwork == "UNKNOWN") {
                    skipNetworkTypes.add(0)
                }
                if (currentNetwork == "WIFI" && item.netType() == 1) {
                    skipNetworkTypes.add(1)
                }
            }
            // The event map is recorded whether the download succeeded or failed; a null map means
            // nothing is recorded.
            reporter.buildEventMap(context)?.let {
                updateLogic.recordCustomEvent(context,
                        "10010",
                        "10011",
                        it)
            }
        }
        return success
    }

    /**
     * One retry is scheduled per call however many items the list holds, and each item is reported
     * with state -101 and type 0; a null code makes the !! throw.
     */
    private fun reportUpdateFailed(list: List<ConfigRequestItem>) {
        retryPolicy.scheduleRetry(System.currentTimeMillis().toString())
        list.forEach {
            stateListener.onConfigStateChanged(0,
                    it.configCode()!!,
                    -101,
                    IllegalStateException("配置项 ：${it.configCode()} 请求检查更新出错.....")
            )
        }
    }

    /**
     * Reports state -5 for an item the server offers at a version the device already has or has
     * exceeded.
     */
    private fun reportExists(item: ConfigItem) {
        stateListener.onConfigStateChanged(item.type()!!,
                item.configId()!!,
                -5,
                IllegalArgumentException("配置项已存在。")
        )
    }

    /**
     * Reports state -8 with the version given by the caller, which is the local version or -1
     * depending on the branch in downloadConfigs.
     */
    private fun reportDeleted(item: ConfigItem, version: Int) {
        val tip = "后台已删除停用配置，配置项code [${item.configId()!!}]，配置项Version [$version]，请检查对应配置项是否正确！！"
        stateListener.onConfigStateChanged(item.type()!!,
                item.configId()!!,
                -8,
                IllegalArgumentException(tip)
        )
    }

    /**
     * Reports state -2, with a null type sent as 0.
     */
    private fun reportInvalidConfig(configId: String?, type: Int?) {
        val tip = "非法的产品id 或 配置项code [$configId]，请检查配置后台对应配置项是否正确！！"
        logger.d("DataSource", tip)
        stateListener.onConfigStateChanged(type ?: 0,
                configId!!,
                -2,
                IllegalArgumentException(tip)
        )
    }

    private fun logInfo(msg: Any, method: String) {
        logger.info(method, msg.toString())
    }

    /**
     * An empty or null item list counts as a match; otherwise every requested code must appear
     * among the response ids, while extra response ids are accepted.
     */
    private fun isResponseMatch(requestItems: List<ConfigRequestItem>, response: UpdateResponse): Boolean {
        val requestCodeList = CopyOnWriteArrayList<String>()
        val responseList = response.items()
        if (responseList.isNullOrEmpty()) return true

        responseList.forEach {
            requestCodeList.add(it.configId()!!)
        }

        requestItems.forEach {
            if (!requestCodeList.contains(it.configCode())) {
                stateListener.onConfigStateChanged(0, it.configCode()!!, -11,
                        IllegalStateException("response config_code:$requestCodeList no match request config_code:${it.configCode()}," +
                                " response data:${response.items()}"))
                // Only the first unmatched code is reported with -11 before the whole response is
                // rejected.
                return false
            }
        }

        return true
    }

    /**
     * Returns true at once; the filtering, host lookup and check all run later on the shared
     * executor.
     */
    fun updateConfigs(context: Context, keyList: List<String>): Boolean {
        TaskExecutor.TaskExecutorHolder.execute {
            // Empty keys are dropped, and each remaining key is paired with its locally stored
            // version.
            val requestIds: List<String> = keyList.filter { configId ->
                !configId.isNullOrEmpty()
            }

            val requestList = requestIds.map {
                ConfigRequestItem(it, localVersion(it))
            }

            // With no host, every request item is reported with -101 and a retry is scheduled
            // without any network call.
            if (areaHost.host().isNullOrEmpty()) {
                //get host fail
                stateListener.onHostUnavailable(NetworkUtil.networkType(context))
                reportUpdateFailed(requestList)
            } else {
                checkUpdate(context, requestList)
            }
        }

        return true
    }

    /**
     * Removal happens under the same lock as the add in downloadConfigs; an id that is not present
     * leaves the list unchanged.
     */
    fun removeDownloading(configId: String, type: Int, version: Int) {
        synchronized(lock) {
            if (downloadingIds.contains(configId)) {
                downloadingIds.remove(configId)
            }
        }
    }
}
