package com.heytap.nearx.cloudconfig.retry

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * After each failure, schedules the update check again, backing off (baseDelayMs, then twice that,
 * and so on) up to maxRetries times; reset() after a success starts over. retryTime is how many
 * times a download is tried.
 */
class RetryPolicy(
    private val check: () -> Unit,
    private val baseDelayMs: Long = 30_000,
    private val maxRetries: Int = 3,
    private val retryTime: Int = 3
) {
    /**
     * A daemon thread, so the timer never keeps the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "cloudconfig-retry").apply { isDaemon = true } }
    private val failures = AtomicInteger()
    @Volatile private var pending: ScheduledFuture<*>? = null

    fun recordFailure(time: String) {
        val count = failures.incrementAndGet()
        if (count > maxRetries) return
        // Any earlier retry is cancelled, so at most one is pending.
        pending?.cancel(false)
        // Delays with the defaults: 30000, 60000, then 120000 ms. A fourth failure schedules
        // nothing until reset().
        pending = timer.schedule({ check() }, baseDelayMs shl (count - 1), TimeUnit.MILLISECONDS)
    }

    fun reset() {
        failures.set(0)
        // Also drops a retry that is still pending.
        pending?.cancel(false)
    }

    fun retryTime() = retryTime
}
