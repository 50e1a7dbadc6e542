/*
 * Keeps the latest file for each config id and fans it out to observers. register hooks into the
 * file listeners of ListProvider and CollectionProvider. Those listeners fill fileMap and emit to
 * that config's Observable only when the file differs from the stored one. observeFile creates
 * that Observable on first use and replays the stored file to each new subscriber.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.ProviderRegistry
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.ObservableOnSubscribe
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class FileService(
    private val cloudConfig: CloudConfig,
    private val logger: Logger) : ProviderRegistry {

    private val fileMap = ConcurrentHashMap<String, File>()
    private val listenerMap = ConcurrentHashMap<String, Observable<File>>()


    /** The config's file listeners: a new one hears the current file at once, if there is one. */
    fun observeFile(configId: String): Observable<File> = listenerMap.getOrPut(configId) {
        // The dispose block removes the map entry, so the next observeFile call builds a fresh
        // Observable.
        Observable.create(object : ObservableOnSubscribe<File> {
            override fun subscribe(subscriber: (File) -> Unit) {
                fileMap[configId]?.let(subscriber)
            }
        }) { listenerMap.remove(configId) }
    }

    private fun log(text: Any?, tag: String = "FileService") {
        logger.d(tag, text.toString())
    }

    fun register(provider: EntityProvider<*>) {
        if (provider is ListProvider) {
            provider.setFileListener { configId, file ->
                if (fileMap[configId] != file) {
                    fileMap[configId] = file
                    listenerMap.filter { it.key == configId }.forEach { it.value.emit(file) }
                    log("on File configChanged: $configId -> $file ..")
                }
            }
        }
        if (provider is CollectionProvider) {
            provider.setFileListener { configId, file ->
                if (fileMap[configId] != file) {
                    fileMap[configId] = file
                    listenerMap.filter { it.key == configId }.forEach { it.value.emit(file) }
                    log("on File configChanged: $configId -> $file ..")
                }
            }
        }
    }
}
