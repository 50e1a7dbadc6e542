package com.heytap.httpdns

import android.content.Context
import android.net.Uri
import com.heytap.common.Logger
import com.heytap.httpdns.gslb.GslbCommandHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The README's GSLB example: does the HTTP caller's part. It creates the core and the handler, puts
 * the GSLB headers on a request, hands the response's GSLB header to the handler and shows the
 * headers and the DNS cache after.
 */
@RunWith(RobolectricTestRunner::class)
class GslbExample {
    @Test
    fun run() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gslb", Context.MODE_PRIVATE)
        val executor = Executors.newSingleThreadExecutor()
        val host = "api.example.com"
        val core = HttpDnsCore(HttpDnsEnv(Logger(), executor, prefs), setOf(host))
        // What earlier lookups left in the cache.
        core.dnList.addAll(listOf(host, "cdn.example.com"))
        core.dnUnits[host] = DnUnit("set-1", 0, "1")
        core.ipLists[host] = listOf("192.0.2.10", "192.0.2.11")
        val handler = GslbCommandHandler(core)

        println("request headers: ${handler.buildGslbHeaders(host)}")
        println("DNS cache: $core")
        // Each ";" part is a command number, then its version. Command 4 also carries a set name
        // and two more fields.
        val header = "3,2;4,3,set-2,a,b;5,1;2,4"
        println("response TAP-GSLB: $header")
        handler.handleGslbHeader(Uri.parse("https://$host/v1/items"), header)
        // Shutting down and waiting lets the handler's queued work finish before the cache is
        // printed again.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        println("request headers: ${handler.buildGslbHeaders(host)}")
        println("DNS cache: $core")
    }
}
