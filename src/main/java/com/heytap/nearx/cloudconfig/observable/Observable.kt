package com.heytap.nearx.cloudconfig.observable

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

interface ObservableOnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit)
}

interface Observer {
    fun onStateChanged(state: Int)

    fun onError(error: Throwable)
}

/** The handle of a subscription. */
class Disposable(private val action: () -> Unit) {
    fun dispose() = action()
}

object MainScheduler {
    /** Runs work on Android's main thread. */
    fun get() = Executor { Handler(Looper.getMainLooper()).post(it) }
}

/**
 * Hands each emitted value (and error) to its subscribers, on the scheduler that observeOn set; a
 * new subscriber starts the source, and disposing the last one runs the dispose action.
 */
class Observable<T> private constructor(
    private val source: ObservableOnSubscribe<T>,
    private val onDispose: () -> Unit
) {
    private val subscribers = CopyOnWriteArrayList<Pair<(T) -> Unit, ((Throwable) -> Unit)?>>()
    /**
     * By default, subscribers run on the emitting thread.
     */
    @Volatile private var scheduler = Executor { it.run() }

    fun emit(value: T) = subscribers.forEach { (onNext, _) -> scheduler.execute { onNext(value) } }

    fun emitError(error: Throwable) = subscribers.forEach { (_, onError) -> onError?.let { scheduler.execute { it(error) } } }

    fun observeOn(scheduler: Executor): Observable<T> {
        // Changes the scheduler for every subscriber of this same instance. No copy is made.
        this.scheduler = scheduler
        return this
    }

    fun subscribe(onNext: (T) -> Unit, onError: ((Throwable) -> Unit)? = null): Disposable {
        val subscriber = onNext to onError
        subscribers.add(subscriber)
        // Each new subscriber starts the source again, and whatever it emits goes to every current
        // subscriber.
        source.subscribe { emit(it) }
        return Disposable {
            // onDispose runs only when the last subscriber leaves. A second dispose() of the same
            // handle does nothing.
            if (subscribers.remove(subscriber) && subscribers.isEmpty()) onDispose()
        }
    }

    companion object {
        fun <T> create(source: ObservableOnSubscribe<T>, onDispose: () -> Unit) = Observable(source, onDispose)
    }
}
