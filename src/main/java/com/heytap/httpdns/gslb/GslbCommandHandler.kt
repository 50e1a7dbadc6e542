/*
 * Parses GSLB command headers returned for a host and applies them, storing the version of each
 * applied command in shared preferences so later requests report it back. handleGslbHeader is the
 * entry point. It splits the header on ';', skips a host whose previous batch is still running,
 * and runs handleCommands on the executor. handleCommands parses each entry, sorts the entries by
 * version and hands them to a CommandBatch built from the stored versions and the force-local-DNS
 * flag. It then executes the batch's global commands, followed by its host commands.
 * buildGslbHeaders reads the same stored versions and flag back out as request headers.
 */
package com.heytap.httpdns.gslb

import android.content.SharedPreferences
import android.net.Uri
import com.heytap.common.bean.DnsType
import com.heytap.common.util.TimeUtil
import com.heytap.common.util.orZero
import com.heytap.common.util.toNonNull
import com.heytap.httpdns.HttpDnsCore
import java.util.concurrent.ConcurrentHashMap

/**
 * Gslb command parser
 */

class GslbCommandHandler(private val httpDnsCore: HttpDnsCore) {

    private val config = httpDnsCore.env()

    private val logger = config.logger()

    private val executor = config.executor()

    /**
     * Maps each host to the raw header value being processed for it, and acts as a per-host busy
     * marker so only one batch per host runs at a time.
     */
    private val runningCommands = ConcurrentHashMap<String, String>()

    private val prefs = config.sharedPreferences()

    /**
     * Serializes global commands, since batches for different hosts can run concurrently on the
     * executor.
     */
    private val lock = Any()

    companion object {
        private const val TAG = "Glsb Command Handler"
        private const val execTimeKey = "gslb_cmd_ver_global_exec_time"
        private var globalVersionKey = "gslb_cmd_ver_global"
        private var hostVersionKeyPrefix = "gslb_cmd_ver_host_"

        // Turns a command type into a label for logging; an unrecognised type is logged as its
        // bare number.
        private fun nameOf(type: Int): String {
            return when (type) {
                1 -> "CMD_RESET_DN_UNIT_SET_1"
                2 -> "CMD_FORCE_LOCAL_DNS_2"
                3 -> "CMD_RESET_IP_LIST_3"
                4 -> "CMD_DIRECT_DN_UNIT_SET_4"
                5 -> "CMD_RESET_DN_LIST_5"
                6 -> "CMD_RESUME_HTTP_DNS_6"
                else -> "$type"
            }
        }
    }

    /**
     * Requires a non-null host, because the !! throws otherwise; handleGslbHeader has already
     * rejected a missing or empty host.
     */
    private fun handleCommands(url: Uri, commands: List<String>) {
        val host = url.host!!
        val forceLocalDns = prefs.getBoolean("gslb_force_local_dns_$host", false)
        logger.d(TAG, "origin commands is $commands")
        logger.d(
            TAG, "forceLocalDns status: $forceLocalDns" +
                    ", hostVersion:${getHostVersion(host)}" +
                    ", global version:${getGlobalVersion()}"
        )
        // The last argument is true unless local DNS is being forced for this host.
        val batch =
            CommandBatch(getHostVersion(host), getGlobalVersion(), host, !forceLocalDns)

        // Each entry is "type,version[,args...]" with trailing empty fields dropped, so
        // "4,120,a,b,c" gives type 4, version 120 and args [a, b, c]. Entries with fewer than two
        // fields are skipped. A non-numeric type or version throws and abandons the rest of the
        // batch.
        val list = commands.mapNotNull {
            val splitCache =
                it.split(",".toRegex()).dropLastWhile { value -> value.isEmpty() }
            val first = splitCache.getOrNull(0)
            if (splitCache.size >= 2 && first != null) {
                val type = first.toInt()
                val version = splitCache.getOrNull(1)!!.toLong()
                val content = splitCache.toMutableList()
                content.removeAt(0)
                content.removeAt(0)
                GslbCommand(type, version, content)
            } else null
        }.sortedBy { it.version() }

        for (command in list) {
            batch.addCommand(command)
        }

        val globalCommands = batch.globalCommands()
        logger.d(TAG, "available global commands is $globalCommands")
        // Global commands run before any host command in the same batch.
        for (command in globalCommands) {
            executeGlobalCommand(host, command)
        }

        val hostCommands = batch.hostCommands()
        logger.d(TAG, "available host commands is $hostCommands")
        for (command in hostCommands) {
            executeHostCommand(host, command)
        }
    }

    /**
     * The host version is saved only when the command completes. A host outside the white list, an
     * unknown type, a failed core call or too few args return early and leave the stored version
     * unchanged.
     */
    private fun executeHostCommand(host: String, command: GslbCommand) {
        if (!httpDnsCore.isInWhiteList(host)) {
            logger.d(TAG, "ignore host cmd by not in the white list")
            return
        }
        logger.d(TAG, "will execute host cmd:${nameOf(command.type())} info:$command")
        command.run {
            when (type()) {
                1 -> {
                    if (!httpDnsCore.resetDnUnitSet(host, true)) {
                        return
                    }
                }
                2 -> {
                    prefs.edit().putBoolean("gslb_force_local_dns_$host", true).apply()
                }
                3 -> {
                    if (!httpDnsCore.resetIpList(host, true)) {
                        return
                    }
                }
                4 -> {
                    // A missing args list counts as size zero. At least three args are required,
                    // although only the first is passed on.
                    if (args()?.size.orZero() < 3) {
                        return
                    }
                    // expires in one hour
                    if (!httpDnsCore.directDnUnitSet(
                            host,
                            args()!![0].toNonNull(),
                            TimeUtil.currentTime() + 3600000L,
                            DnsType.TYPE_HTTP.value().toString(),
                            true
                        )
                    ) {
                        return
                    }
                }
                6 -> {
                    prefs.edit().putBoolean("gslb_force_local_dns_$host", false).apply()
                }

                else -> return
            }
        }
        saveHostVersion(prefs, host, command.version())
    }

    private fun executeGlobalCommand(host: String, command: GslbCommand) {
        logger.d(TAG, "execute Global Command:${nameOf(command.type())} info:$command")
        synchronized(lock) {
            // Only type 5 does anything here. Its version is stored only when resetDnList
            // succeeds, so a failed reset is reported with the old version and can be sent again.
            when (command.type()) {
                5 -> {
                    if (httpDnsCore.resetDnList(true, true)) {
                        saveGlobalVersion(prefs, command.version())
                    }
                }
            }
        }
    }

    /**
     * Uses apply, so the write is asynchronous, but later reads through the same SharedPreferences
     * see it at once.
     */
    fun saveGlobalVersion(pref: SharedPreferences, globalVersion: Long) {
        pref.apply {
            edit().putLong(globalVersionKey, globalVersion).apply()
        }
    }

    fun saveHostVersion(pref: SharedPreferences, host: String, hostVersion: Long) {
        pref.apply {
            edit().putLong("$hostVersionKeyPrefix$host", hostVersion).apply()
        }
    }

    fun getGlobalVersion(): Long {
        return prefs.getLong(globalVersionKey, 0)
    }

    fun getHostVersion(host: String): Long {
        return prefs.getLong("$hostVersionKeyPrefix$host", 0)
    }

    fun buildGslbHeaders(
        host: String
    ): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        // The value is "hostVersion,globalVersion", for example "3,7", or "0,0" when nothing has
        // been stored yet.
        headers["TAP-GSLB"] = "${getHostVersion(host)},${getGlobalVersion()}"
        if (prefs.getBoolean("gslb_force_local_dns_$host", false)) {
            headers["LOCAL-DNS"] = "1"
        }

        return headers
    }

    fun handleGslbHeader(url: Uri, headerValue: String) {
        val host = url.host ?: ""
        val headerVal = headerValue.split(";")
        if (headerVal.isEmpty() || host.isEmpty()) {
            logger.d(TAG, "gslb headerValue or host is null or empty ")
            return
        }

        // This is a cheap early check only; two calls can both pass it before either task starts.
        if (runningCommands.containsKey(host)) {
            logger.d(TAG, "$host gslb cmd:${runningCommands[host]} is running")
            return
        }

        executor.execute {
            // putIfAbsent is the atomic guard. A task that finds an existing entry for the host
            // does nothing, and that header is dropped.
            val cmdExists = runningCommands.putIfAbsent(host, headerValue)
            if (cmdExists.isNullOrEmpty()) {
                // Removal runs in finally, so a header that makes handleCommands throw does not
                // leave the host marked as running.
                try {
                    handleCommands(url, headerVal)
                } finally {
                    runningCommands.remove(host)
                }
            }
        }
    }
}
