/*
 * Reports the active network's kind as a string, which CloudConfig's connectivity receiver
 * compares with "WIFI" to resume a download that waited for Wi-Fi.
 */
package com.heytap.nearx.cloudconfig.network

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.nearx.cloudconfig.api.NetworkType

object NetworkUtil {
    /** "WIFI", a mobile type such as "MOBILE", or NetworkType.noNetwork(). */
    @Suppress("DEPRECATION")
    fun networkType(context: Context): String {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return when {
            // A network that is missing or not yet connected counts as no network.
            info == null || !info.isConnected -> NetworkType.noNetwork()
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            else -> (info.typeName ?: "MOBILE").uppercase()
        }
    }
}
