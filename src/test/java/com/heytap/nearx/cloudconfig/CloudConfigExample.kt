/*
 * Runs the cloud config flow against a local config server. It publishes an area host config and
 * three configs of types 1 to 3, then starts CloudConfig and prints what each query interface
 * answers. After that it publishes new versions and prints what a cached query and a file listener
 * hear. The helpers here are shared with this package's tests: settle waits for both threads, and
 * zip and rows build config payloads.
 */
package com.heytap.nearx.cloudconfig

import android.net.Uri
import android.os.Looper
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.env.AreaEnv
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.bean.ConfigId
import com.heytap.nearx.cloudconfig.query.ConfigChangeCallback
import com.heytap.nearx.cloudconfig.server.ConfigServer
import com.heytap.nearx.cloudconfig.util.MainThreadExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * One row of the database config; rows() writes the same three fields as the columns name, color
 * and price_cents.
 */
data class Fruit(val name: String, val color: String, val priceCents: Int)

interface Fruits {
    fun byColor(color: String): List<Fruit>

    fun pricedAt(priceCents: Int): Fruit?

    fun watch(color: String, onResult: (List<Fruit>) -> Unit): Disposable
}

interface Banners {
    fun files(): List<File>
}

interface Plugins {
    fun manifest(): TapManifest?
}

/** Lets the work thread and then the main thread finish what was handed to them. */
fun settle() {
    // Each round waits for a marker queued behind the work thread's tasks, then runs the main
    // looper's pending messages. Work on one thread can queue more work on the other, so the four
    // rounds cover that many hand-offs.
    repeat(4) {
        val done = CountDownLatch(1)
        MainThreadExecutor.execute(Runnable { done.countDown() })
        done.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The zip stream is closed inside also, which writes the zip's trailing directory before
 * toByteArray reads the buffer.
 */
fun zip(vararg files: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
}.toByteArray()

/**
 * Each argument is "name color price" split on spaces. For example, rows("lime green 80") gives
 * [{"name":"lime","color":"green","price_cents":"80"}], and an argument of fewer than three words
 * throws.
 */
fun rows(vararg fruits: String) = fruits.joinToString(",", "[", "]") {
    val (name, color, price) = it.split(" ")
    """{"name":"$name","color":"$color","price_cents":"$price"}"""
}.toByteArray()

/**
 * A plugin payload that holds the TapManifest a plugin config needs in order to install, plus one
 * plugin file.
 */
val pluginZip = zip(
    "TapManifest" to TapManifest("plugins", 1, listOf(PluginInfo("core", "", 4))).encode(),
    "core.apk" to "core".toByteArray()
)

/**
 * The README's cloud config example: does the caller's part against the stand-in config server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class CloudConfigExample {
    @Test
    fun run() {
        ConfigServer("demo-key").use { server ->
            System.setProperty(TestEnv.URL_PROPERTY, server.url)
            // The area host config: CN's update host is this server.
            val areaHostConfig = Uri.parse(AreaEnv.configUrl("")).host!!
            // The host list maps area CN to this server, so update checks go there.
            server.publish(areaHostConfig, 1, 2, "[{\"area\":\"CN\",\"host\":\"${server.url}\"}]".toByteArray())
            server.publish("fruits", 1, 1, rows("apple red 120", "cherry red 300", "lime green 80"))
            server.publish("banners", 2, 1, zip("banner.txt" to "Summer sale".toByteArray()))
            server.publish("plugins", 3, 1, pluginZip)

            // Uses the same key as the server, so the HMAC signatures of the downloads match;
            // debuggable true keeps the update URL on the test server.
            val cloudConfig = CloudConfig(RuntimeEnvironment.getApplication(), "demo", true, "demo-key")
            cloudConfig.eventDispatcher().addListener(object : ConfigChangeCallback {
                override fun onConfigUpdated(type: Int, configId: String, version: Int, path: String) =
                    println("installed: $configId version $version (type $type) at $path")

                override fun onNetworkChanged(networkType: String) {}

                override fun onConfigIdListChanged(configIdList: List<ConfigId>) {}
            })
            val fruits = cloudConfig.create(Fruits::class.java, "fruits", 1)
            val banners = cloudConfig.create(Banners::class.java, "banners", 2)
            val plugins = cloudConfig.create(Plugins::class.java, "plugins", 3)
            cloudConfig.start()
            // start runs the first update check, and settle lets its downloads and installs finish
            // before the queries below.
            settle()
            println("update URL: ${cloudConfig.areaHost.getUpdateUrl()}")
            println("area host entry: ${cloudConfig.create(HostEntryProvider::class.java, areaHostConfig, 1).hostEntry("CN")}")
            println("byColor(red): ${fruits.byColor("red")}")
            println("pricedAt(80): ${fruits.pricedAt(80)}")
            println("banner files: ${banners.files().map { it.path to it.list()?.toList() }}")
            println("plugin manifest: ${plugins.manifest()}")

            val watch = fruits.watch("red") { println("watch(red) heard: $it") }
            val files = cloudConfig.observeFile("banners").subscribe({ println("banner listener heard: $it") })
            settle()
            println("-- publishing new versions")
            // Only fruits and banners get new versions, so the plugins stay at version 1.
            server.publish("fruits", 1, 2, rows("apple red 110", "strawberry red 250"))
            server.publish("banners", 2, 2, zip("banner.txt" to "Autumn sale".toByteArray()))
            cloudConfig.checkUpdate()
            settle()
            watch.dispose()
            files.dispose()
        }
    }
}
