package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.env.AreaEnv
import java.io.IOException

/** A source of the update URL, set up by CloudConfig at start. */
interface ConfigProvider {
    fun getUpdateUrl(): String

    @Throws(IOException::class)
    fun initialize(cloudConfig: CloudConfig)
}

/** The content of one config, queried by CloudConfig's services. */
interface EntityProvider<T> {
    fun query(queryParams: QueryParams): List<T>

    /**
     * CloudConfig passes code 0 on install, -1 on removal, and otherwise the update error code.
     */
    fun onConfigChanged(configId: String, code: Int, configName: String)
}

/** Marks the parts that CloudConfig registers its providers with. */
interface ProviderRegistry

/** Converts a stored entity to a query's result type. */
interface EntityConverter<F, T> {
    fun invoke(from: F): T
}

/** A converter that also rewrites a query's maps into its own terms. */
interface MapTransformer {
    fun transform(map: Map<String, String>): Map<String, String>
}

object NetworkType {
    /**
     * NetworkUtil returns this same string when there is no connection.
     */
    fun noNetwork() = "UNKNOWN"
}

/** The areas with a config update host of their own. */
enum class AreaCode {
    CN, SEA;

    /**
     * The area name goes to AreaEnv, which lowercases it into the host.
     */
    fun host() = AreaEnv.configUrl(name)
}

/** Where plugin configs are installed. */
interface PluginConfig {
    fun configFilePath(configCode: String, version: Int, type: Int): String
}

/** Hears each outcome of an update check, per config. */
interface UpdateListener {
    fun onConfigUpdateError(type: Int, configCode: String, errorCode: Int, throwable: Throwable)

    fun onConfigChecking(configCode: String)

    fun onConfigDownloading(type: Int, configCode: String, version: Int)

    fun onConfigRemoved(type: Int, configCode: String, version: Int, path: String)

    fun onAreaHostEmpty(networkType: String)
}
