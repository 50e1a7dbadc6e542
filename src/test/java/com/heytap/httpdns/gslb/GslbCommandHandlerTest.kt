/*
 * Feeds TAP-GSLB response headers for one known host to the GSLB command handler, then checks the
 * DNS cache and the request headers the handler builds. Each header holds semicolon-separated
 * commands of number, version and arguments. The request header reports the stored host and global
 * versions as "host,global". The tests cover version order, the forced local DNS state, malformed
 * or foreign input, and a header that arrives while another is still being handled.
 */
package com.heytap.httpdns.gslb

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.heytap.common.Logger
import com.heytap.httpdns.DnUnit
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.HttpDnsEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GslbCommandHandlerTest {
    private val host = "api.example.com"
    private val url = Uri.parse("https://$host/v1/items")
    private lateinit var prefs: SharedPreferences
    private lateinit var core: HttpDnsCore
    private lateinit var handler: GslbCommandHandler

    @Before
    fun setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gslb", Context.MODE_PRIVATE)
        // The executor runs each task inline on the calling thread, so the handler's work is
        // finished by the time handleGslbHeader returns.
        core = HttpDnsCore(HttpDnsEnv(Logger(), { it.run() }, prefs), setOf(host))
        handler = GslbCommandHandler(core)
        // Every test starts with the host cached under unit "old" with one address.
        core.dnList.add(host)
        core.dnUnits[host] = DnUnit("old", 0, "1")
        core.ipLists[host] = listOf("10.0.0.1")
    }

    private fun tapGslb() = handler.buildGslbHeaders(host)["TAP-GSLB"]

    @Test
    fun headersCarryStoredVersionsAndForcedLocalDns() {
        assertEquals(mapOf("TAP-GSLB" to "0,0"), handler.buildGslbHeaders(host))
        handler.handleGslbHeader(url, "2,3")
        // Command 2 at version 3 raises the host version to 3 and adds LOCAL-DNS; the global
        // version stays 0.
        assertEquals(mapOf("TAP-GSLB" to "3,0", "LOCAL-DNS" to "1"), handler.buildGslbHeaders(host))
    }

    @Test
    fun newCommandsRunOnceGlobalFirstInVersionOrder() {
        // Host commands 1 and 3 (versions 4, 5) would empty a cache that 4 (version 7) fills; the
        // global reset (5) runs before them all.
        handler.handleGslbHeader(url, "4,7,unitA,x,y;3,5;5,2;1,4")
        // The net result is that the host keeps unitA's unit, the domain list is empty and the
        // header reports host 7, global 2.
        assertEquals(mapOf(host to "unitA"), core.dnUnits.mapValues { it.value.setName })
        assertEquals(emptySet<String>(), core.dnList)
        assertEquals("7,2", tapGslb())

        // Not newer than the stored versions: nothing runs.
        core.dnList.add(host)
        handler.handleGslbHeader(url, "1,6;5,2")
        assertEquals("unitA", core.dnUnits[host]?.setName)
        assertEquals(setOf(host), core.dnList)
    }

    @Test
    fun forcedLocalDnsRunsOnlyTheResumeCommand() {
        // Once local DNS is forced, command 1 in the next header is skipped, while 6 ends the
        // forced state at version 3.
        handler.handleGslbHeader(url, "2,1")
        handler.handleGslbHeader(url, "1,2;6,3")
        assertEquals("old", core.dnUnits[host]?.setName)
        assertEquals(mapOf("TAP-GSLB" to "3,0"), handler.buildGslbHeaders(host))
        handler.handleGslbHeader(url, "1,4")
        assertNull(core.dnUnits[host])
    }

    @Test
    fun commandsThatTakeNoEffectKeepTheVersion() {
        handler.handleGslbHeader(url, "3,1")
        // None of these changes anything: a short command, an empty unit name, an unknown number,
        // a lone number, an empty header, and a non-number without a comma.
        for (header in listOf("4,2,unitA", "4,2,,x,y", "9,2", "7", "", "x")) {
            handler.handleGslbHeader(url, header)
        }
        assertEquals("old", core.dnUnits[host]?.setName)
        assertEquals("1,0", tapGslb())

        // A host outside the core's host set keeps versions 0,0, and a URI without that host
        // touches nothing.
        handler.handleGslbHeader(Uri.parse("https://other.example.com/"), "1,5")
        assertEquals("0,0", handler.buildGslbHeaders("other.example.com")["TAP-GSLB"])
        handler.handleGslbHeader(Uri.parse("file:///sdcard/a"), "1,5")
        assertEquals("old", core.dnUnits[host]?.setName)
    }

    @Test
    fun aSecondHeaderIsDroppedOnlyWhileTheHostsCommandsRun() {
        // Forcing local DNS writes the preference; the listener sends the next header while the
        // first one's commands are still running.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            handler.handleGslbHeader(url, "1,9")
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        handler.handleGslbHeader(url, "2,1;6,2")
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        assertEquals("old", core.dnUnits[host]?.setName)
        assertEquals("2,0", tapGslb())

        // A header that fails to parse still frees the host for the next one.
        assertThrows(NumberFormatException::class.java) { handler.handleGslbHeader(url, "x,3") }
        handler.handleGslbHeader(url, "1,4")
        assertNull(core.dnUnits[host])
    }
}
