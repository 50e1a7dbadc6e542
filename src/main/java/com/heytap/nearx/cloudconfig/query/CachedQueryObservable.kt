/*
 * Answers a config query with a result that is recomputed as the config changes. query registers
 * the instance on the config's ConfigTrace and subscribes to an Observable that emits the config
 * code, and each emission reruns executeQuery on the main scheduler. Emissions come either from
 * the subscribe callback, when the trace is already usable, or from onStateChanged, which the
 * trace drives.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.MainScheduler
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.ObservableOnSubscribe
import com.heytap.nearx.cloudconfig.observable.Observer
import java.util.concurrent.atomic.AtomicBoolean

internal class CachedQueryObservable<T : Any>(private val cloudConfig: CloudConfig, configCode: String) :
    QueryObservable<T>(cloudConfig, configCode), Observer, (Int) -> Unit {

    private val configTrace: ConfigTrace = cloudConfig.getConfigTrace(configCode)

    private val subscribed = AtomicBoolean(false)

    private val observable: Observable<String> = Observable.create(object :
        ObservableOnSubscribe<String> {

        override fun subscribe(subscriber: (String) -> Unit) {
            val state = configTrace.state
            // Once the SDK is initialized, only a loaded or failed state fires at once. Before
            // that, an initialized or failed state is enough. Any other state waits for
            // onStateChanged.
            if (cloudConfig.isInitialized) {
                when {
                    ConfigStates.isLoaded(state) || ConfigStates.isFailed(state) -> emitEvent("onConfigSubscribed, fireEvent user localResult ${configTrace.describe()}")
                }
            } else {
                when {
                    ConfigStates.isInitialized(state) || ConfigStates.isFailed(state) -> {
                        emitEvent("onConfigSubscribed, fireEvent with netResult ${state}")
                    }
                    else -> cloudConfig.logger.i(observableName,
                        "onConfigSubscribed, wait for Init ...")
                }
            }
        }
    }) {
        configTrace.unregister(this)
        cloudConfig.logger.i(observableName, "onDisposed, unregister current observable ... ")
    }

    private fun emitEvent(text: String) {
        // Only the config code is emitted, and subscribers rebuild the data themselves through
        // executeQuery.
        observable.emit(configCode)
        subscribed.set(true)
        cloudConfig.logger.i(observableName, text)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> query(queryParams: QueryParams, adapter: ResultAdapter): R {
        configTrace.register(this)
        return observable.observeOn(MainScheduler.get()).subscribe({
            val result = executeQuery<R>(queryParams, adapter)
            // A query that matches nothing becomes an error emission, though the null is still
            // returned from the callback.
            if (result == null) {
                onError(IllegalStateException("未匹配到符合条件的数据"))
            }
            result
        }) as R
    }

    override fun onStateChanged(state: Int) {
        // Branch order matters. A real change or an initialized state always emits. After that,
        // nothing emits before the SDK is initialized or once any emission has set subscribed.
        // Only then do loaded states (when no first fire happened) and failed states emit. For
        // example, with the SDK initialized, subscribed false and a loaded state that hasChanged
        // rejects, the third branch emits once.
        when {

            ConfigStates.isInitialized(state) || configTrace.hasChanged(state) -> {
                emitEvent("onConfigChanged, fireEvent with state: ${configTrace.describe()}...")
            }

            !cloudConfig.isInitialized || subscribed.get() -> {
                cloudConfig.logger.i(observableName,
                    "onConfigStateChanged,  needn't fireEvent, state: ${configTrace.describe()}")
            }

            ConfigStates.isLoaded(state) && !cloudConfig.hasFiredFirst -> {
                emitEvent("onConfigLoaded, fireEvent for first time, state: ${configTrace.describe()}")
            }

            ConfigStates.isFailed(state) -> {
                emitEvent("onConfigFailed, fireEvent for first time, state: ${configTrace.describe(
                    true)}")
            }

            else -> cloudConfig.logger.i(observableName,
                "onConfigStateChanged,  need not fireEvent, state: ${configTrace.describe()}")
        }

    }

    override fun onError(error: Throwable) {
        observable.emitError(error)
    }

    /**
     * Lets the instance be passed where an (Int) -> Unit state callback is expected.
     */
    override fun invoke(state: Int) {
        onStateChanged(state)
    }
}
