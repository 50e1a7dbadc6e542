/*
 * Installs the default config option and region entry, then leaves the choice of update host to a
 * DynamicAreaHost. getUpdateUrl appends "/v2/checkUpdate" to that host, or returns an empty string
 * before a host is known.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.query.ConfigOption
import com.heytap.nearx.cloudconfig.query.DefaultRegionEntry
import java.io.IOException

internal class RegionConfigSource : ConfigProvider {

    /**
     * Created without an error callback, so a missing host entry falls through to the default
     * hosts.
     */
    private val dynamicAreaHost = DynamicAreaHost()

    companion object {
        private val prefix = byteArrayOf('o'.toByte(), 'p'.toByte(), 'p'.toByte(), 'o'.toByte())
        val regionPropertyKey = "persist.sys.${String(prefix)}.region"
        val regionMarkKey = "ro.${String(prefix)}.regionmark"
    }

    override fun getUpdateUrl(): String {
        val url = dynamicAreaHost.getUpdateUrl()
        return when {
            url.isNullOrEmpty() -> ""
            else -> "$url/v2/checkUpdate"
        }
    }

    /**
     * 初始化，设置ConfigOption 和ConfigOption 对应的Entry
     */
    @Throws(IOException::class)
    override fun initialize(cloudConfig: CloudConfig) {
        // The option and entry are set before dynamicAreaHost.initialize registers its listeners.
        cloudConfig.setConfigOption(ConfigOption.DefaultConfigOption.defaultOption())
        cloudConfig.setEntry(0, DefaultRegionEntry.create())
        dynamicAreaHost.initialize(cloudConfig)
    }
}
