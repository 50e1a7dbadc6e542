package com.heytap.nearx.cloudconfig.util

import java.util.concurrent.Executors

/** The cloud config part's own work thread: work handed to it runs in order, off Android's main thread. */
object MainThreadExecutor {
    /**
     * Daemon, so this thread never keeps the process from exiting.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "cloudconfig").apply { isDaemon = true } }

    fun execute(runnable: Runnable) = executor.execute(runnable)
}
