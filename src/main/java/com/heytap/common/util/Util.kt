package com.heytap.common.util

object TimeUtil {
    /** The current time in milliseconds. */
    fun currentTime(): Long = System.currentTimeMillis()
}

/**
 * A null Int reads as 0.
 */
fun Int?.orZero(): Int = this ?: 0

/**
 * A null String reads as empty.
 */
fun String?.toNonNull(): String = this ?: ""
