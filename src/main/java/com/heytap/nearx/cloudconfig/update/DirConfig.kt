package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.nearx.cloudconfig.api.PluginConfig
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.network.NetworkUtil
import com.heytap.nearx.net.HttpClient
import java.io.File

/**
 * Where a product's configs live (one file or folder per config version under the app's files) and
 * what is stored of them: each config's version, the product version, the network condition of the
 * last failed download (-1 none, 0 no network, 1 waiting for Wi-Fi).
 */
internal class DirConfig(context: Context, productId: String) : PluginConfig {
    /**
     * Each product gets its own folder, so configs of two products never share a path.
     */
    private val root = File(context.filesDir, "cloudconfig/$productId")
    /**
     * The preferences file is per product too, and each config's version key carries its config
     * code.
     */
    private val prefs = context.getSharedPreferences("cloudconfig_$productId", Context.MODE_PRIVATE)

    /** Set while CloudConfig listens to connectivity changes. */
    @Volatile var networkListening = false

    /**
     * 0 when no version is stored for the config.
     */
    fun configVersion(configCode: String) = prefs.getInt("version_$configCode", 0)

    /**
     * apply writes in the background, but the new value reads back at once from memory.
     */
    fun saveConfigVersion(configCode: String, version: Int) = prefs.edit().putInt("version_$configCode", version).apply()

    fun productVersion() = prefs.getLong("product_version", 0)

    fun saveProductVersion(version: Long) = prefs.edit().putLong("product_version", version).apply()

    /**
     * -1 when no failed download has been stored.
     */
    fun networkCondition() = prefs.getInt("network_condition", -1)

    fun setNetworkCondition(condition: Int) = prefs.edit().putInt("network_condition", condition).apply()

    fun isNetworkListening() = networkListening

    /** Writes what is stored to disk before returning. */
    fun commit() {
        prefs.edit().commit()
    }

    /**
     * Only TYPE_DB gets an extension. For example, "fruits" version 2 as TYPE_DB gives
     * cloudconfig/<productId>/fruits_2.db.
     */
    override fun configFilePath(configCode: String, version: Int, type: Int) =
        File(root, "${configCode}_$version${if (type == TYPE_DB) ".db" else ""}").path

    /**
     * After this, configVersion reads 0 for the config again.
     */
    fun deleteConfig(configCode: String, type: Int, file: File) {
        file.deleteRecursively()
        prefs.edit().remove("version_$configCode").apply()
    }

    /**
     * Downloads go under download/, away from installed paths, so an unchecked file never sits
     * where a config is read. Parent folders are made on every call.
     */
    fun downloadFile(configCode: String, version: Int) = File(root, "download/${configCode}_$version").apply { parentFile?.mkdirs() }
}

/** The update check: the stored version of each config, posted as protobuf to the update URL. */
internal class CheckUpdateRequest(private val httpClient: HttpClient, private val productId: String) {
    fun request(url: String, items: List<CheckUpdateConfigItem>, productVersion: Long): CheckUpdateConfigResponse =
        CheckUpdateConfigResponse.ADAPTER.decode(
            httpClient.post(url, CheckUpdateConfigRequest(productId, productVersion, items).encode())
        )
}

internal interface UpdateLogic {
    fun newDownloadTracker(item: UpdateConfigItem): DownloadTracker

    fun recordStat(context: Context, category: String, event: String, map: Map<String, String>)

    fun onError(message: String, throwable: Throwable)
}

/**
 * Follows one config's download and install: its error code (0 while all is well) and error; a
 * successful install hands the config's path on.
 */
internal class DownloadTracker(private val item: UpdateConfigItem, private val onInstalled: (String) -> Unit) {
    @Volatile private var errorCode = 0
    @Volatile private var error: Throwable? = null
    @Volatile private var installed = false

    fun setErrorCode(code: Int) {
        errorCode = code
    }

    fun errorCode() = errorCode

    /** An error without a code of its own is an install failure (-6). */
    fun recordError(e: Throwable) {
        error = e
        if (errorCode == 0) errorCode = -6
    }

    fun isSuccess() = installed && errorCode == 0

    fun errorMessage() = error?.toString() ?: "error code $errorCode"

    fun installed(path: String) {
        installed = true
        onInstalled(path)
    }

    /** What a failed download reports. */
    fun statMap(context: Context): Map<String, String>? = if (isSuccess()) null else mapOf(
        "config_code" to "${item.config_code}", "version" to "${item.version}", "error_code" to "$errorCode",
        "message" to errorMessage(), "network" to NetworkUtil.networkType(context)
    )
}
