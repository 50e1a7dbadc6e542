package com.heytap.common

import android.util.Log

/**
 * The logger that the parts share: each line goes to android.util.Log under its tag.
 */
class Logger {
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    /**
     * debug and error are other names for d and e, so either name logs at the same level.
     */
    fun debug(tag: String, message: String) = d(tag, message)

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) = e(tag, message)
}
