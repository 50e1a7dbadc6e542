/*
 * Tests CloudConfig end to end against a local config server, started fresh for each test.
 * Robolectric supplies the locale, connectivity, system properties and main looper. Each test
 * builds its configs through cloudConfig or started, which record them so tearDown can drain
 * pending work and reset their retry policies before the server closes. Results are read from each
 * config's trace: its result code, version and file path.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.server.ConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {
    /**
     * Signs the server's files, and is the default signature key of every config built here.
     */
    private val key = "test-key"
    private lateinit var server: ConfigServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // With the China locale, the debuggable update URL points at the test server, as
        // areaHostFollowsTheRegion checks.
        Locale.setDefault(Locale.CHINA)
        server = ConfigServer(key)
        System.setProperty(TestEnv.URL_PROPERTY, server.url)
        server.publish("fruits", 1, 1, rows("apple red 120", "lime green 80"))
    }

    @After
    fun tearDown() {
        // Pending work is drained first so it does not reach a closed server. Each config's retry
        // policy is then reset so backoff from failed checks does not outlast the test.
        settle()
        created.forEach { it.retryPolicy.reset() }
        server.close()
    }

    private val created = mutableListOf<CloudConfig>()

    private fun cloudConfig(debuggable: Boolean = true, signatureKey: String = key) =
        CloudConfig(app, "test", debuggable, signatureKey).also { created += it }

    /**
     * Registers fruits as a type 1 config and each given code with its type, then starts and
     * settles, so the returned config has finished its first check.
     */
    private fun started(vararg codes: Pair<String, Int>, config: CloudConfig = cloudConfig()) = config.apply {
        create(Fruits::class.java, "fruits", 1)
        codes.forEach { (code, type) -> create(Plugins::class.java, code, type) }
        start()
        settle()
    }

    /**
     * A null type leaves no active network; the connectivity broadcast lets CloudConfig notice the
     * change, and settle waits for the work it starts.
     */
    private fun network(type: Int?) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
    }

    private fun CloudConfig.code(configCode: String) = getConfigTrace(configCode).resultCode

    /** The update URL once the area host is set up; no check goes to the production hosts. */
    private fun updateUrl(debuggable: Boolean = true) = cloudConfig(debuggable).apply { initialize() }.areaHost.getUpdateUrl()

    @Test
    fun areaHostFollowsTheRegion() {
        val path = "/v2/checkUpdate"
        assertEquals(server.url + path, updateUrl())
        // A non-debuggable config goes to the production CN host instead.
        assertEquals(AreaCode.CN.host() + path, updateUrl(debuggable = false))
        Locale.setDefault(Locale("en", "IN"))
        assertEquals(AreaCode.SEA.host() + path, updateUrl())
        // The test environment's hardcode file has an entry for SG.
        Locale.setDefault(Locale("en", "SG"))
        assertEquals("https://cfg-sg.example.net$path", updateUrl())
        // The region system property takes precedence over the SG locale here.
        ShadowSystemProperties.override(RegionConfigSource.regionPropertyKey, "oc")
        assertEquals(server.url + path, updateUrl())
    }

    @Test
    fun withNoHostAndNoNetworkItWaitsForTheNetwork() {
        network(null)
        val config = started()
        // With no network no host can be fetched, so the update URL stays empty and the check is
        // put off.
        assertEquals("", config.areaHost.getUpdateUrl())
        assertTrue(ShadowLog.getLogsForTag("CloudConfig").any { it.msg.startsWith("no update host yet") })
        // Once the mobile network is reported, the host is fetched and the check runs, installing
        // version 1.
        network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(server.url + "/v2/checkUpdate", config.areaHost.getUpdateUrl())
        assertEquals(1, config.getConfigTrace("fruits").version)
    }

    @Test
    fun updateCheckInstallsNewVersionsAndReportsEachAnswer() {
        server.disable("off")
        server.delete("gone")
        // "unknown" was never published; "off" is disabled and "gone" is deleted on the server.
        val config = started("off" to 1, "gone" to 1, "unknown" to 1)
        val fruits = config.create(Fruits::class.java, "fruits", 1)
        assertEquals(listOf("apple"), fruits.byColor("red").map { it.name })
        assertEquals("lime", fruits.pricedAt(80)?.name)
        assertEquals(3L, config.dirConfig.productVersion())
        // The result codes are -3 for a disabled config, -8 for a deleted one and -2 for one the
        // server does not know.
        assertEquals(listOf(-3, -8, -2), listOf("off", "gone", "unknown").map { config.code(it) })

        config.checkUpdate()
        settle()
        // With nothing newer on the server, the second check leaves fruits at -5.
        assertEquals(-5, config.code("fruits"))
        val installed = File(config.getConfigTrace("fruits").filePath)
        server.delete("fruits")
        config.checkUpdate()
        settle()
        // After the server deletes fruits, the next check gives -1, removes the installed file,
        // and queries return no rows.
        assertEquals(-1, config.code("fruits"))
        assertFalse(installed.exists())
        assertEquals(emptyList<Fruit>(), fruits.byColor("red"))
    }

    @Test
    fun failedChecksAndDownloadsAreReported() {
        val badKey = started(config = cloudConfig(signatureKey = "other"))
        // HMAC-SHA256 with a different key does not match the server's sign, so the download fails
        // with -10 and nothing is installed.
        assertEquals(-10, badKey.code("fruits"))
        assertEquals(0, badKey.getConfigTrace("fruits").version)

        server.withhold("fruits")
        server.publish("more", 1, 1, rows("fig purple 90"))
        val withheld = started("more" to 1)
        // A withheld config gets -11, while another config in the same check still installs with
        // code 0.
        assertEquals(-11, withheld.code("fruits"))
        assertEquals(0, withheld.code("more"))

        server.errorCode = 500
        val refused = started()
        assertEquals(-101, refused.code("fruits"))

        // A check whose request fails still lets the next check ask for the same configs.
        server.errorCode = 200
        server.publish("fruits", 1, 1, rows("apple red 120"))
        // A 503 makes the HTTP client throw, so the first check fails.
        server.status = 503
        val failed = started()
        server.status = 200
        failed.checkUpdate()
        settle()
        assertEquals(1, failed.getConfigTrace("fruits").version)
    }

    @Test
    fun wifiOnlyConfigsWaitForWifi() {
        server.publish("fruits", 1, 1, rows("apple red 120"), wifiOnly = true)
        network(ConnectivityManager.TYPE_MOBILE)
        val config = started()
        // A Wi-Fi-only config on mobile data waits with -12, and installs once Wi-Fi connects.
        assertEquals(-12, config.code("fruits"))
        network(ConnectivityManager.TYPE_WIFI)
        assertEquals(1, config.getConfigTrace("fruits").version)
    }

    @Test
    fun retriesBackOffUpToTheLimit() {
        val checks = LinkedBlockingQueue<Long>()
        val policy = RetryPolicy({ checks.put(System.nanoTime()) }, baseDelayMs = 200, maxRetries = 2)
        fun delayOfNextCheck(): Long {
            val failed = System.nanoTime()
            policy.recordFailure("$failed")
            return (checks.poll(5, TimeUnit.SECONDS)!! - failed) / 1_000_000
        }
        // The callback records when each retried check fires. The first failure waits at least 200
        // ms and the second at least 400 ms; a third failure goes past maxRetries and schedules
        // nothing within a second.
        assertTrue(delayOfNextCheck() >= 200)
        assertTrue(delayOfNextCheck() >= 400)
        policy.recordFailure("3")
        assertEquals(null, checks.poll(1, TimeUnit.SECONDS))
        policy.reset()
        // After reset, the next delay is back near the base, under 800 ms.
        assertTrue(delayOfNextCheck() in 200 until 800)
    }

    @Test
    fun cachedQueryFiresOnFirstLoadThenOnChangesUntilDisposed() {
        // A first config installs fruits, so the data is already on disk when the second config's
        // watches are set up.
        started()
        server.disable("off")
        val config = cloudConfig()
        val heard = mutableListOf<List<String>>()
        val watch = config.create(Fruits::class.java, "fruits", 1).watch("red") { heard += it.map { f -> f.name } }
        val failed = mutableListOf<List<Fruit>>()
        config.create(Fruits::class.java, "off", 1).watch("red") { failed += it }
        settle()
        // The watch hears nothing before start, even with the data on disk.
        assertEquals(emptyList<List<String>>(), heard)
        config.start()
        settle()
        assertEquals(listOf(listOf("apple")), heard)
        // The disabled config's watch is answered once, with an empty list.
        assertEquals(listOf(emptyList<Fruit>()), failed)

        config.checkUpdate()
        settle()
        // A check that finds no new version does not call the watch again.
        assertEquals(1, heard.size)
        server.publish("fruits", 1, 2, rows("cherry red 300"))
        config.checkUpdate()
        settle()
        assertEquals(listOf("cherry"), heard.last())
        watch.dispose()
        server.publish("fruits", 1, 3, rows("plum red 200"))
        config.checkUpdate()
        settle()
        // After dispose, version 3 installs without being heard, so the watch stays at two
        // results.
        assertEquals(2, heard.size)
        assertEquals(1, failed.size)
    }

    @Test
    fun fileConfigsAreQueriedAndTheirListenersHearEachNewFileOnce() {
        server.publish("banners", 2, 1, zip("banner.txt" to "a".toByteArray()))
        server.publish("plugins", 3, 1, pluginZip)
        val config = started("banners" to 2, "plugins" to 3)
        val dir = config.create(Banners::class.java, "banners", 2).files().single()
        assertEquals("a", File(dir, "banner.txt").readText())
        val manifest = config.create(Plugins::class.java, "plugins", 3).manifest()!!
        // The plugin's path in the manifest resolves to core.apk inside the installed folder.
        assertEquals(File(config.getConfigTrace("plugins").filePath, "core.apk").path, manifest.pluginList.single().path)
        File(config.getConfigTrace("plugins").filePath, "TapManifest").writeBytes(ByteArray(0))
        // An empty TapManifest file decodes to the default manifest.
        assertEquals(TapManifest(), config.create(Plugins::class.java, "plugins", 3).manifest())

        val heard = mutableListOf<File>()
        config.observeFile("banners").subscribe({ heard += it })
        config.checkUpdate()
        settle()
        server.publish("banners", 2, 2, zip("banner.txt" to "b".toByteArray()))
        config.checkUpdate()
        settle()
        // The listener hears the current folder on subscribe, nothing for the unchanged check, and
        // then the new version's folder once.
        assertEquals(listOf(dir.path, config.getConfigTrace("banners").filePath), heard.map { it.path })
    }

    @Test
    fun pluginQueriesAnswerWithTheResultCode() {
        server.publish("deleted", 3, 1, pluginZip)
        server.disable("off")
        // A first config installs "deleted" before the server deletes it, so the second config
        // checks a config that is installed locally but gone remotely.
        started("deleted" to 3)
        server.delete("deleted")
        val config = started("deleted" to 3, "off" to 3, "unknown" to 3, "none" to 3)
        fun manifest(code: String) = config.create(Plugins::class.java, code, 3).manifest()
        // Each of these failed queries answers with a manifest that names the config and lists no
        // plugins.
        assertEquals(TapManifest("deleted", 1, emptyList(), null, false, 1), manifest("deleted"))
        assertEquals(TapManifest("off", -2, emptyList(), null, false, 1), manifest("off"))
        assertEquals(TapManifest("unknown", -3, emptyList(), null, false, 2), manifest("unknown"))
        // A plugin zip without a TapManifest makes the install throw. The error has no code of its
        // own, so it is recorded as -6 and the config's state is failed.
        server.publish("none", 3, 1, zip("core.apk" to ByteArray(1)))
        config.checkUpdate()
        settle()
        assertEquals(-6, config.code("none"))
        assertEquals(TapManifest(), manifest("none"))
        assertTrue(ConfigStates.isFailed(config.getConfigTrace("none").state))
    }
}
