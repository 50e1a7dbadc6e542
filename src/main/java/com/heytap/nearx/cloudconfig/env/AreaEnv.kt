package com.heytap.nearx.cloudconfig.env

/** The production config hosts: the default one (empty area) and one per area. */
object AreaEnv {
    /**
     * An empty area gives the default host. Any other area is lowercased, so CN and cn name the
     * same host.
     */
    fun configUrl(area: String) =
        "https://cloudconfig${if (area.isEmpty()) "" else "-" + area.lowercase()}.example.com"
}
