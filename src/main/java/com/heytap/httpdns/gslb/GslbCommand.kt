package com.heytap.httpdns.gslb

/**
 * One GSLB command of a response header: "type,version,args...".
 */
data class GslbCommand(val type: Int, val version: Long, val args: List<String>?) {
    fun type() = type

    fun version() = version

    fun args() = args
}

/**
 * The commands of one header that are newer than the stored versions: type 5 is global (against
 * globalVersion), every other type is a host command (against hostVersion). While local DNS is
 * forced (httpDnsOn false), only the resume command (6) is kept for the host.
 */
class CommandBatch(
    private val hostVersion: Long,
    private val globalVersion: Long,
    val host: String,
    private val httpDnsOn: Boolean
) {
    private val global = mutableListOf<GslbCommand>()
    private val hostCommands = mutableListOf<GslbCommand>()

    fun addCommand(command: GslbCommand) {
        // Only a strictly greater version is kept. A version equal to the stored one counts as
        // already applied.
        if (command.type() == 5) {
            if (command.version() > globalVersion) global.add(command)
        } else if (command.version() > hostVersion && (httpDnsOn || command.type() == 6)) {
            hostCommands.add(command)
        }
    }

    /**
     * Sorted oldest first, so commands apply in version order whatever order the header listed
     * them in.
     */
    fun globalCommands() = global.sortedBy { it.version() }

    fun hostCommands() = hostCommands.sortedBy { it.version() }
}
