/*
 * Chooses the cloud-config update host from the country code. initialize registers an optional
 * bundled hardcode resource named after the default config host, then subscribes to config events.
 * Three events lead to refreshUpdateHost: an update of the config whose id equals that host, a
 * change in the config-id list, and the network returning after a lookup found no entry.
 * refreshUpdateHost asks HostEntryProvider for the country's entry and falls back to the CN, test
 * or SEA defaults. It stores the result in updateHost, which getUpdateUrl returns and which stays
 * empty until the first successful refresh.
 */
package com.heytap.nearx.cloudconfig

import android.net.Uri
import android.os.Looper
import com.heytap.common.Logger
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.api.NetworkType
import com.heytap.nearx.cloudconfig.bean.ConfigId
import com.heytap.nearx.cloudconfig.env.AreaEnv
import com.heytap.nearx.cloudconfig.network.NetworkUtil
import com.heytap.nearx.cloudconfig.query.ConfigChangeCallback
import com.heytap.nearx.cloudconfig.query.ConfigOption
import com.heytap.nearx.cloudconfig.util.MainThreadExecutor
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 *@Description: CloudConfig 内部使用的区域域名获取提供者
 * ，需要实现ConfigProvider
 *
 */
internal class DynamicAreaHost(private val onErrorAction: (() -> Unit)? = null) : ConfigProvider {

    companion object {
        private const val TAG = "DynamicAreaHost"

        private val cnEntity = HostEntry("CN", AreaCode.CN.host())

        private val seaEntity = HostEntry("SEA", AreaCode.SEA.host())

        /**
         * Empty when the parsed default config URL has no host. The value serves both as the
         * config id listened for and as the suffix of the hardcode file name.
         */
        private val defaultHost = Uri.parse(AreaEnv.configUrl("")).host ?: ""
    }

    private val host = defaultHost

    /**
     * Set when a lookup finds no entry; onNetworkChanged consumes it to retry once connectivity
     * returns.
     */
    private val updateStarted = AtomicBoolean(false)

    private var updateHost = ""

    /**
     * 读取hardcode配置
     * @param test 是否TEST
     */
    private fun openHardcodeStream(
        test: Boolean,
        logger: Logger
    ): InputStream? {
        val hardcodeFileName = "hardcode_$host"

        // In test mode a failure to load is logged and yields null. Otherwise the file comes from
        // the class loader, and null means it is absent.
        return if (test) {
            try {
                TestEnv.cloudConfigResource(hardcodeFileName)
            } catch (e: Exception) {
                logger.v(TAG, "无可用hardcode 配置:$hardcodeFileName, $e")
                null
            }
        } else {
            RegionConfigSource::class.java.classLoader?.getResourceAsStream(hardcodeFileName)
        }
    }

    private fun withScheme(url: String): String {
        return if (url.startsWith("http")) {
            url
        } else {
            "https://$url"
        }
    }

    /**
     * 根据国家码刷新配置更新域名
     */
    private fun refreshUpdateHost(
        cloudConfig: CloudConfig, countryCode: String?, logger: Logger
    ) {
        val entry = cloudConfig.create(HostEntryProvider::class.java, host, 1).hostEntry(countryCode)
        val updateHost: String? = entry?.host()
        // With an error callback, a missing host makes refreshUpdateHost invoke the callback and
        // return without touching updateHost. Without a callback it goes on to the defaults below.
        if (updateHost.isNullOrEmpty()) {
            if (onErrorAction != null) {
                logger.e(TAG, "\u2462>> 无默认域名，域名降级失败....")
                onErrorAction()
                return
            }
        }
        @Suppress("NAME_SHADOWING")
        val countryCode = if (countryCode.isNullOrEmpty()) {
            ConfigOption.DefaultConfigOption.countryCode(cloudConfig.context(), logger)
        } else {
            countryCode
        }
        // 当前没有配置
        if (entry == null) {
            // With no network, the method returns leaving updateHost as it was, and the flag lets
            // the next connected network event retry.
            updateStarted.compareAndSet(false, true)
            // 无网络连接时直接返回
            if (NetworkUtil.networkType(cloudConfig.context()) == NetworkType.noNetwork()) {
                logger.i(TAG, "\u2462>> 无网络连接，没有可用的云控更新URL")
                return
            }
        }

        val entryHost: String = entry?.host() ?: ""
        val newUpdateHost = if (entryHost.isNotEmpty()) {
            withScheme(entryHost)
        } else {
            // 没有匹配到对应的配置，使用默认域名
            if (countryCode == cnEntity.area() || countryCode.toUpperCase() == "OC") {
                if (cloudConfig.debuggable()) {
                    TestEnv.cloudConfigUrl()
                } else {
                    cnEntity.host()
                }
            } else {
                seaEntity.host()
            }
        }
        this.updateHost = newUpdateHost
        logger.i(TAG, "\u2462>> 当前国家码是： $countryCode, 使用的配置更新域名为： ${this.updateHost}")
    }

    override fun getUpdateUrl(): String {
        return updateHost
    }

    @Throws(IOException::class)
    override fun initialize(cloudConfig: CloudConfig) {
        val logger = cloudConfig.logger()
        // The region code is captured once here, and every listener below reuses it.
        val countryCode = cloudConfig.regionCode()
        val hardCodeStream = openHardcodeStream(test = cloudConfig.debuggable(), logger = logger)
        if (hardCodeStream != null) {
            // The bytes are copied out before the stream is closed, so the registered source does
            // not depend on the stream.
            cloudConfig.addHardcodeSource(HardcodeResource(hardCodeStream.readBytes(), this, cloudConfig, logger))
            hardCodeStream.close()
        }
        logger.d(
            TAG,
            ">>>>> 初始化域名服务，默认国家码为： $countryCode<"
        )
        cloudConfig.eventDispatcher().addListener(object : ConfigChangeCallback {
            override fun onConfigUpdated(type: Int, configId: String, version: Int, path: String) {
                if (configId == host) {
                    refreshUpdateHost(cloudConfig, countryCode, logger)
                }
            }

            override fun onNetworkChanged(networkType: String) {
                // compareAndSet means that several network events after one failed lookup trigger
                // only one refresh and update check.
                if (networkType != NetworkType.noNetwork() &&
                    updateStarted.compareAndSet(true, false)
                ) {
                    // On the main thread the refresh and checkUpdate are posted through
                    // MainThreadExecutor; on any other thread they run inline.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        MainThreadExecutor.execute(Runnable { refreshUpdateHost(cloudConfig, countryCode, logger);cloudConfig.checkUpdate() })
                    } else {
                        refreshUpdateHost(cloudConfig, countryCode, logger)
                        cloudConfig.checkUpdate()
                    }
                }
            }

            override fun onConfigIdListChanged(configIdList: List<ConfigId>) {
                // 触发逻辑与configId无关
                refreshUpdateHost(cloudConfig, countryCode, logger)
            }
        })
    }
}
