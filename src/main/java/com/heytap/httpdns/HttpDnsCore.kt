package com.heytap.httpdns

import android.content.SharedPreferences
import com.heytap.common.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * The settings that the HTTP DNS part runs with.
 */
class HttpDnsEnv(
    private val logger: Logger,
    private val executor: Executor,
    private val sharedPreferences: SharedPreferences
) {
    fun logger() = logger

    fun executor() = executor

    fun sharedPreferences() = sharedPreferences
}

/**
 * A host's DN unit set: the set that the GSLB server directs the host to, valid until expiry (ms).
 */
data class DnUnit(val setName: String, val expiry: Long, val dnsType: String)

/**
 * The HTTP DNS part's core: its settings, the hosts that it serves (the white list) and its DNS
 * cache, which the GSLB commands change.
 */
class HttpDnsCore(private val env: HttpDnsEnv, private val whiteList: Set<String>) {

    /** Per host, its DN unit set. */
    val dnUnits = ConcurrentHashMap<String, DnUnit>()

    /** Per host, the addresses that it resolved to. */
    val ipLists = ConcurrentHashMap<String, List<String>>()

    /** The domains that HTTP DNS resolves. */
    val dnList: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun env() = env

    fun isInWhiteList(host: String) = host in whiteList

    /**
     * Both resets report true even when the host had no entry, as every change here does.
     */
    fun resetDnUnitSet(host: String, sync: Boolean) = change(sync) { dnUnits.remove(host) }

    fun resetIpList(host: String, sync: Boolean) = change(sync) { ipLists.remove(host) }

    /** Directs the host to the given set; an empty set name directs nowhere and is refused. */
    fun directDnUnitSet(host: String, set: String, expiry: Long, dnsType: String, sync: Boolean): Boolean {
        if (set.isEmpty()) return false
        return change(sync) { dnUnits[host] = DnUnit(set, expiry, dnsType) }
    }

    /** Clears the domain list and, with clearCache, every host's entries too. */
    fun resetDnList(sync: Boolean, clearCache: Boolean) = change(sync) {
        dnList.clear()
        // Without clearCache, hosts keep their DN unit sets and addresses even though the domain
        // list is now empty.
        if (clearCache) {
            dnUnits.clear()
            ipLists.clear()
        }
    }

    /** Runs the change now when sync, else hands it to the executor; either way it takes effect. */
    private fun change(sync: Boolean, action: () -> Unit): Boolean {
        // When sync is false, the map changes later on the executor's thread. A read right after
        // this call may still see the old entry.
        if (sync) action() else env.executor().execute(action)
        return true
    }

    override fun toString() = "dnList=$dnList, dnUnits=$dnUnits, ipLists=$ipLists"
}
