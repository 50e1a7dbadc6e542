package com.heytap.nearx.cloudconfig.bean

import java.util.concurrent.CopyOnWriteArraySet

data class ConfigId(val configCode: String, val type: Int, val version: Int) {
    fun configCode() = configCode
}

/**
 * A config's states: loaded from local storage, being checked or downloaded, newly installed from
 * the network (initialized), failed. Content is loaded in both LOADED and INITIALIZED.
 */
object ConfigStates {
    const val NONE = 0
    const val LOADED = 1
    const val CHECKING = 2
    const val DOWNLOADING = 3
    const val INITIALIZED = 4
    const val FAILED = -1

    /**
     * Queries can read content in either state.
     */
    fun isLoaded(state: Int) = state == LOADED || state == INITIALIZED

    fun isInitialized(state: Int) = state == INITIALIZED

    fun isFailed(state: Int) = state == FAILED
}

/**
 * A config's current version, file, state and last result code; its observers hear each new state.
 */
class ConfigTrace(val configId: String, val type: Int) {
    @Volatile var filePath = ""
        private set
    @Volatile var version = 0
        private set
    @Volatile var state = ConfigStates.NONE
        private set
    @Volatile var resultCode = 0
        private set
    private var changed = false
    private val observers = CopyOnWriteArraySet<(Int) -> Unit>()

    fun register(observer: (Int) -> Unit) {
        observers.add(observer)
    }

    fun unregister(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    /** Whether the version moved with this state. */
    fun hasChanged(state: Int) = changed && state == this.state

    /**
     * Omitted arguments keep the current values, so update(state) changes only the state and
     * clears changed.
     */
    fun update(state: Int, version: Int = this.version, path: String = filePath, code: Int = resultCode) {
        // Compared before assignment. Passing the same version sets changed to false.
        changed = version != this.version
        this.version = version
        filePath = path
        resultCode = code
        this.state = state
        // Called on the updating thread after every field is set, so observers read the new
        // values.
        observers.forEach { it(state) }
    }

    fun describe(full: Boolean = false) =
        "ConfigTrace($configId, version=$version, state=$state, resultCode=$resultCode${if (full) ", path=$filePath" else ""})"
}

/**
 * A query of one config: the result type, and its conditions in replaceMap (keyed by the service's
 * parameter names until the converter replaces them with column names).
 */
data class QueryParams(
    val configCode: String,
    val resultType: Class<*>,
    val replaceMap: MutableMap<String, String>,
    val normalizeMap: MutableMap<String, String>? = null
)

/** A stored row of a database config, by column. */
data class CoreEntity(val data: Map<String, String?>)
