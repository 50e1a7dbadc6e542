/*
 * Checks a set of config codes against a remote update endpoint, then downloads, unpacks, deletes
 * or reports each item the server returns. checkUpdate first checks that an update URL exists,
 * pairs each code with its local version and passes the work to MainThreadExecutor.
 * checkAndRequest skips codes already being checked, sends the request, validates the reply with
 * checkResponse and hands the items to processItems, which calls downloadConfig for newer
 * versions. Every outcome is reported through stateListener. On success the product max version is
 * saved and retryPolicy is reset; on failure the networkFlags gathered during downloads decide
 * whether a retry failure is recorded, and dirConfig.commit persists the result.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.api.PluginConfig
import com.heytap.nearx.cloudconfig.api.UpdateListener
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.network.NetworkUtil
import com.heytap.nearx.cloudconfig.util.MainThreadExecutor
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.update.task.DbUnpacker
import com.heytap.nearx.cloudconfig.update.task.DirUnpacker
import com.heytap.nearx.cloudconfig.update.task.Downloader
import com.heytap.nearx.cloudconfig.update.task.PluginUnpacker
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds no per-request state apart from the in-flight download list, the set of codes being
 * checked and the network flags, so one instance can serve repeated checkUpdate calls.
 */
internal class UpdateChecker(

        /** 目录管理 */
        private val dirConfig: DirConfig,

        /** 日志记录 */
        private val logger: Logger,

        /** 更新器状态监听 */
        private val stateListener: UpdateListener,

        /** 网络请求客户端 */
        private val httpClient: HttpClient,

        /** 区域 host 提供者 */
        private val areaHost: ConfigProvider,

        /** 重试机制 */
        private val retryPolicy: RetryPolicy,

        /** 检查更新请求 */
        private val checkUpdateRequest: CheckUpdateRequest,

        /** 签名需要的 key*/
        private val signatureKey: String,

        /** 接口逻辑操作 */
        private val updateLogic: UpdateLogic
) {

    /** 正在下载的 config code 列表 */
    private val downloadingConfigs: MutableList<String> = mutableListOf()

    /** 下载锁 */
    private val downloadingLock = ByteArray(0)

    // 记录本次正在检查的 config
    private val checkingConfigs = CopyOnWriteArraySet<String?>()


    fun onDownloadFinished(configId: String, version: Int, flag: Int) {
        // Uses the same lock as the add in processItems, so a code registered before its download
        // is removed here without racing that add.
        synchronized(this.downloadingLock) {
            if (downloadingConfigs.contains(configId)) {
                downloadingConfigs.remove(configId)
            }
        }
    }

    /**
     * The same stored version is sent in the request by checkUpdate and compared with the server
     * version in processItems.
     */
    private fun localVersion(configCode: String): Int {
        return dirConfig.configVersion(configCode)
    }

    private fun reportExists(item: UpdateConfigItem) {
        // Error code -5 means the local copy already matches the server version, or is newer for
        // non-plugin types; a null type or code throws through the !! operators.
        stateListener.onConfigUpdateError(item.type!!, item.config_code!!, -5, IllegalArgumentException("配置项已存在。"))
    }

    /**
     * Error code -8 is used both for a plugin whose local version is above the server's and for a
     * deletion notice when no local file exists.
     */
    private fun reportDeleted(item: UpdateConfigItem, version: Int) {
        val errorMsg = "后台已删除停用配置，配置项code [${item.config_code!!}]，配置项Version [$version]，请检查对应配置项是否正确！！"
        stateListener.onConfigUpdateError(item.type!!, item.config_code!!, -8, IllegalArgumentException(errorMsg))
    }

    private fun logMessage(text: Any?, moduleName: String) {
        logger.debug(moduleName, text.toString())
    }

    /**
     * Error code -2; a null type is reported as 0.
     */
    private fun reportInvalid(configCode: String, type: Int?) {
        val errorMsg = "非法的产品id 或 配置项code [$configCode]，请检查配置后台对应配置项是否正确！！"
        logger.warn("DataSource", errorMsg)
        stateListener.onConfigUpdateError(type
                ?: 0, configCode, -2, IllegalArgumentException(errorMsg))
    }

    private fun reportRequestError(list: MutableList<CheckUpdateConfigItem>) {
        // One retry failure is recorded per failed request, stamped with the current time in
        // milliseconds as a string, no matter how many codes it carried.
        retryPolicy.recordFailure(System.currentTimeMillis().toString())
        for (item in list) {
            // Every code in the request gets its own -101 error with type 0, because the response
            // gives no per-item type here.
            stateListener.onConfigUpdateError(0, item.config_code!!, -101, IllegalStateException("配置项 ：${item.config_code} 请求检查更新出错....."))
        }
    }

    /**
     * Returns true only when the download tracker finally reports success; unpacking results also
     * flow into that tracker, so a clean download with a failed unpack still returns false.
     */
    private fun downloadConfig(context: Context, item: UpdateConfigItem): Boolean {
        val networkType = NetworkUtil.networkType(context)
        // 代理
        val downloadPolicyProxy = updateLogic.newDownloadTracker(item)
        val moduleName = "Down[${item.config_code}]"
        logMessage("检查网络状态: 当前为「${if (item.download_under_wifi != null && item.download_under_wifi == 1) "仅Wifi下载" else "有网络均可下载"}」", moduleName)

        // Example: download_under_wifi = 1 while the network type is "MOBILE" leads to flag 1,
        // error -12 and false with no download; this early return happens before the try, so the
        // finally block and stat report are skipped.
        if (item.download_under_wifi != null &&
                ((item.download_under_wifi == 1) &&
                        (networkType != "WIFI"))) {
            networkFlags.add(1)
            downloadPolicyProxy.setErrorCode(-12)
            stateListener.onConfigUpdateError(item.type!!, item.config_code!!, downloadPolicyProxy.errorCode(),
                    IllegalStateException("当前设备网络类型 [" + networkType
                            + "] 与下载配置项：" + item.config_code + " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络..."))
            return false
        }
        try {
            // The retry count comes from retryPolicy.retryTime(), cut down to Int.
            val downloadResult = Downloader(dirConfig, httpClient, downloadPolicyProxy, item, signatureKey, retryPolicy.retryTime().toInt()).download()

            if (downloadResult.isSuccess()) {
                logMessage("配置项 [${downloadResult.configInfo()?.configCode()}]下载校验成功，文件目录为: ${downloadResult.filePath()}", moduleName)
                // The item type picks the unpacker; an unknown type is only logged, and the
                // tracker state alone then decides the result.
                when {
                    item.type == TYPE_DIR -> {
                        logMessage("解压配置项[${downloadResult.configInfo()?.configCode()}] 并存放至文件目录", moduleName)
                        DirUnpacker(dirConfig, downloadResult, downloadPolicyProxy).unpack()
                    }
                    item.type == TYPE_DB -> {
                        logMessage("解压配置项[${downloadResult.configInfo()?.configCode()}] 并存放至 数据库", moduleName)
                        DbUnpacker(dirConfig, downloadResult, downloadPolicyProxy).unpack()
                    }
                    item.type == TYPE_PLUGIN -> {
                        logMessage("解压配置项[${downloadResult.configInfo()?.configCode()}] 存放至插件包目录", moduleName)
                        // If dirConfig is not a PluginConfig the cast throws ClassCastException,
                        // which the catch below records as a download error.
                        PluginUnpacker(dirConfig as PluginConfig, downloadResult, downloadPolicyProxy).unpack()
                    }
                    else -> logMessage("未知的配置项" + downloadResult.configInfo()?.configCode() + "]，解压失败", moduleName)
                }
            } else {
                logMessage("配置项 [${downloadResult.configInfo()?.configCode()}] 下载失败...", moduleName)
            }

        } catch (e: Throwable) {
            // The finally block still runs before this return, so the recorded error is reported
            // to stateListener.
            downloadPolicyProxy.recordError(e)
            return false
        } finally {
            // Runs after success, failure or exception alike. The network type is read again
            // because it may have changed during the download: "UNKNOWN" adds flag 0, and a
            // Wi-Fi-only item failing on Wi-Fi adds flag 1.
            if (!downloadPolicyProxy.isSuccess()) {
                stateListener.onConfigUpdateError(item.type!!, item.config_code!!, downloadPolicyProxy.errorCode(),
                        IllegalStateException("下载失败异常配置项：" + item.config_code + ", 错误信息 ：message-> "
                                + downloadPolicyProxy.errorMessage()))
                val currentNetwork = NetworkUtil.networkType(context)
                logMessage("cloudConfig:[" + item.config_code + "].... 下载失败了,当前网络状态：" + currentNetwork, moduleName)
                if (currentNetwork == "UNKNOWN") {
                    networkFlags.add(0)
                }
                if (currentNetwork == "WIFI" && item.download_under_wifi != null && item.download_under_wifi == 1) {
                    networkFlags.add(1)
                }
            }
            // A stat report is sent only when the tracker provides one, whether or not the
            // download succeeded.
            val failReport = downloadPolicyProxy.statMap(context)
            if (failReport != null) {
                updateLogic.recordStat(context, "10010", "10011", failReport)
            }
        }
        return downloadPolicyProxy.isSuccess()
    }

    /**
     * 判断返回的结果集是否正常
     */
    private fun checkResponse(list: MutableList<CheckUpdateConfigItem>, response: CheckUpdateConfigResponse): Boolean {
        // Every requested code must appear among the response items. Example: request [a, b] with
        // response items [a] reports -11 for b and returns false. A null or empty item list
        // passes, and checkAndRequest handles it.
        val configCodes = mutableListOf<String>()
        response.item_list?.takeIf { it.isNotEmpty() }?.let {
            // 循环添加请求结果值对应的CONFIG_CODE,方便校验
            it.forEach { updateConfigItem -> configCodes.add(updateConfigItem.config_code!!) }
            // 校验 request config 在 不在 response中
            list.forEach { request ->
                if (!configCodes.contains(request.config_code)) {
                    stateListener.onConfigUpdateError(0,
                            request.config_code!!,
                            -11,
                            IllegalStateException("response config_code:$configCodes no match request config_code:${request.config_code}, response data:${response.item_list}")
                    )
                    // Stops at the first missing code, so later missing codes are not reported.
                    return false
                }
            }
        }
        return true
    }

    /**
     * 检查和请求
     */
    private fun checkAndRequest(context: Context, list: List<CheckUpdateConfigItem>) {
        // Exceptions from the request, the response handling or the downloads all end in the catch
        // below.
        try {
            var paramList: MutableList<CheckUpdateConfigItem>? = null
            // The check and the mark happen under one lock, so two concurrent calls cannot both
            // request the same code. Example: with checkingConfigs {a} and list [a, b], only b is
            // requested.
            synchronized(checkingConfigs) {
                paramList = list.filterNot { it.config_code in checkingConfigs }.toMutableList()
                // This return also leaves checkAndRequest, so nothing is logged or requested when
                // every code is already being checked.
                if (paramList.isNullOrEmpty()) return
                // onConfigChecking fires for each code at the moment it is marked.
                checkingConfigs.addAll(paramList!!.map {
                    stateListener.onConfigChecking(it.config_code.toString())
                    it.config_code
                })
            }
            logMessage("will checking $paramList", MODULE_REQUEST)
            val response: CheckUpdateConfigResponse = try {
                checkUpdateRequest.request(areaHost.getUpdateUrl(), paramList!!, dirConfig.productVersion())
            } finally {
                // Codes are unmarked as soon as the request ends, even when it throws and before the
                // response is judged, so a later call may check them again.
                checkingConfigs.removeAll(paramList!!.map { it.config_code })
            }
            // When the response misses a requested code, handling ends after the -11 reports, with
            // no retry failure recorded and no commit.
            if (checkResponse(paramList!!, response)) {
                // Only error_code 200 counts as success; any other value is treated as a request
                // error for every code.
                if (response.error_code == 200) {
                    response.item_list?.takeIf { item_list -> item_list.isNotEmpty() }?.let {
                        // Items are processed only when product_max_version is positive; otherwise
                        // the branch below runs.
                        response.product_max_version?.takeIf { version -> version > 0 }?.let {
                            // The product version is saved and retries reset only when every
                            // download in processItems succeeded; a network condition of -1 clears
                            // the waiting state.
                            if (processItems(context, response.item_list!!)) {
                                // 刷新 productMaxVersion
                                dirConfig.saveProductVersion(it)
                                dirConfig.setNetworkCondition(-1)
                                retryPolicy.reset()
                            } else {
                                // 记录下载时的网络情况，决定是否等待重试
                                if (networkFlags.contains(1)) dirConfig.setNetworkCondition(1) else dirConfig.setNetworkCondition(0)
                                // A failure skips the retry counter only when a Wi-Fi-related
                                // failure (condition 1) happens while network listening is on, so
                                // that case waits for a network change instead.
                                if (dirConfig.networkCondition() != 1 || !dirConfig.isNetworkListening()) {
                                    retryPolicy.recordFailure(System.currentTimeMillis().toString())
                                }
                            }
                            // 提交，保存
                            dirConfig.commit()
                        }
                                ?: kotlin.run {
                                    logMessage("unavailable checkUpdate Request, maxVersion is 0", MODULE_REQUEST)
                                    // Items with a version of zero or less are reported invalid; a
                                    // null version throws here and reaches the catch below.
                                    response.item_list!!.filter { configItem -> configItem.version!! <= 0 }.forEach { reportInvalid(it.config_code!!, it.type) }
                                }
                    } ?: kotlin.run {
                        logMessage("config update list is empty, need not to pull new configs", MODULE_REQUEST)
                        // An empty update list is reported the same way as a failed request: one
                        // retry failure and -101 for each code.
                        reportRequestError(paramList!!)
                        // 列表为空时，product_max_version 大于零仍需记录
                        response.product_max_version?.takeIf { it > 0 }?.let { version -> dirConfig.saveProductVersion(version) }
                    }

                } else {
                    // Non-200 responses are logged with their code before being reported as
                    // request errors.
                    logMessage("request failed, errorCode is ${response.error_code}. please check network , request params or server response", MODULE_REQUEST)
                    reportRequestError(paramList!!)
                }
            }
        } catch (e: Exception) {
            logMessage("checkUpdateRequest failed, reason is $e", MODULE_REQUEST)
            // A null exception message is passed on as an empty string.
            updateLogic.onError(e.message ?: "", e)
        }
    }

    /**
     * Handles every item even after a failure. The result is false if any attempted download
     * failed; error and deletion outcomes do not change it.
     */
    private fun processItems(context: Context, list: List<UpdateConfigItem>): Boolean {
        var result = true
        list.forEach {
            // A null version counts as 0, which leads to the stopped-config branch.
            val newVersion = it.version ?: 0
            val configCode = it.config_code!!
            val localVersion = localVersion(configCode)
            when {
                // 后台有可用版本
                newVersion > 0 -> {
                    // Example: local 3 and server 5 downloads; local 5 and server 5 reports -5;
                    // local 6 and server 5 reports -8 for a plugin and -5 for other types.
                    when {
                        // 无需更新
                        localVersion == newVersion -> {
                            reportExists(it)
                        }

                        // 需要更新
                        localVersion < newVersion -> {
                            logMessage("start download ConfigItem: $it", "Down[${it.config_code}]")
                            stateListener.onConfigDownloading(it.type!!, it.config_code!!, newVersion)
                            // The code is registered before the download starts and is removed
                            // only by onDownloadFinished.
                            synchronized(downloadingLock) { downloadingConfigs.add(it.config_code!!) }
                            // The infix and does not short-circuit, so downloadConfig runs for
                            // every newer item even after an earlier one failed.
                            result = result and downloadConfig(context, it)
                        }

                        // 本地插件版本高于后台版本
                        it.type == TYPE_PLUGIN -> reportDeleted(it, localVersion)
                        else -> reportExists(it)
                    }
                }
                // 已删除
                newVersion == -1 -> {
                    if (it.type == TYPE_PLUGIN) {
                        reportDeleted(it, localVersion)
                    } else {
                        // The file path is built from the current local version, so only that
                        // version's file is checked and deleted.
                        val moduleVersionPath = dirConfig.configFilePath(configCode, localVersion(configCode), it.type!!)
                        val configFile = File(moduleVersionPath)
                        if (configFile.exists()) {
                            dirConfig.deleteConfig(configCode, it.type!!, configFile)
                            logMessage("start delete local ConfigItem: $configFile", "Clean")
                            // The reported version is -1, the server's deletion marker, not the
                            // removed local version.
                            stateListener.onConfigRemoved(it.type!!, it.config_code!!, newVersion, configFile.path)
                        } else {
                            logMessage("unavailable module was found $configCode", "Clean")
                            // With no local file, the deletion is reported as error -8 carrying
                            // version -1.
                            reportDeleted(it, newVersion)
                        }
                    }
                }

                // 非法
                newVersion == -2 -> reportInvalid(it.config_code!!, it.type)

                // 停用
                newVersion == 0 -> {
                    // Error code -3; a null type is reported as 0.
                    val errorMsg = "后台已停用配置，配置项code [${it.config_code!!}]，请检查对应配置项是否正确！！"
                    logger.warn("DataSource", errorMsg)
                    stateListener.onConfigUpdateError(it.type ?: 0, it.config_code!!, -3, IllegalArgumentException(errorMsg))
                }
            }
        }
        return result
    }

    /**
     * 异步检查 keyList 中配置项的更新，区域 host 为空时直接返回 false
     */
    fun checkUpdate(context: Context, keyList: List<String>): Boolean {
        // A null or empty update URL stops the call before any work is scheduled, and the current
        // network type is passed to the listener.
        if (areaHost.getUpdateUrl().isNullOrEmpty()) {
            stateListener.onAreaHostEmpty(NetworkUtil.networkType(context))
            return false
        }
        MainThreadExecutor.execute(Runnable {
            // Empty codes are dropped, and local versions are read when the task runs, not when
            // checkUpdate is called.
            val list = keyList.filterNot { it.isNullOrEmpty() }.map { CheckUpdateConfigItem(it, localVersion(it)) }
            checkAndRequest(context, list)
        })
        // True only means the check was scheduled; results arrive through stateListener.
        return true
    }

    //下载过程中网络情况
    private val networkFlags: MutableList<Int> = mutableListOf()
}

/**
 * These values match item.type in the unpacker dispatch of downloadConfig and the plugin checks in
 * processItems.
 */
internal const val TYPE_DB = 1
internal const val TYPE_DIR = 2
internal const val TYPE_PLUGIN = 3
/**
 * Module tag for request-stage log messages.
 */
const val MODULE_REQUEST = "Request"
