/*
 * Serves a config stored as a directory that holds a TapManifest file and plugin files, returning
 * it as a one-element manifest list. query first turns known error result codes into a synthetic
 * manifest. Otherwise it decodes the manifest and points each plugin at its file in the directory.
 * onConfigChanged and setFileListener push (configId, directory) to the single registered
 * listener.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest
import java.io.File

internal class CollectionProvider(private val configTrace: ConfigTrace) : EntityProvider<TapManifest> {

    private val configId: String = configTrace.configId

    private var file: File = File(configTrace.filePath)

    private var fileListener: ((String, File) -> Unit)? = null

    private fun notifyListener() {
        fileListener?.invoke(configId, file)
    }

    private fun appendManifest(listManifest: MutableList<TapManifest>) {

        // Only codes -8, -1, -3 and -2 add a synthetic manifest with no plugins, and only the
        // first two carry the trace's version. Any other code adds nothing, so query goes on to
        // read the directory.
        when (configTrace.resultCode) {

            -8, -1 -> {
                listManifest.add(TapManifest(configId, configTrace.version, emptyList(), null, false, 1))
            }
            -3 -> {
                listManifest.add(TapManifest(configId, -2, emptyList(), null, false, 1))
            }
            -2 -> {
                listManifest.add(TapManifest(configId, -3, emptyList(), null, false, 2))
            }
            else -> {
            }
        }

    }

    override fun query(queryParams: QueryParams): List<TapManifest> {
        val listResult = mutableListOf<TapManifest>()
        val mapPlug = mutableMapOf<String, String>()

        // 记录各插件更新后的信息
        val listPlugs = mutableListOf<PluginInfo>()

        //如果错误码为错误，则直接将错误码信息返回，如果有版本号则新增一个tap_manifest
        appendManifest(listResult)
        //如果有错误码信息，则直接返回错误码信息不做下面的处理
        if (listResult.isNotEmpty()) {
            return listResult
        }
        // A missing path, or a path that is a plain file, yields a default TapManifest rather than
        // an error.
        if (file.exists() && file.isDirectory) {
            val fileList = file.listFiles()
            // The entry named exactly TapManifest is decoded, and every other entry is kept by
            // name for plugin lookup. A null listing leaves both empty.
            fileList?.forEach { entry ->
                if (entry.name == "TapManifest") {
                    // An unreadable or empty manifest is skipped rather than decoded.
                    val byteArray = if (entry.canRead()) entry.readBytes() else ByteArray(0)
                    if (byteArray.isNotEmpty()) {
                        listResult.add(TapManifest.ADAPTER.decode(byteArray))
                    }
                } else {
                    mapPlug[entry.name] = entry.absolutePath
                }
            }
            // Without a readable, non-empty manifest the directory yields the default manifest too.
            if (listResult.isEmpty()) return listOf(TapManifest())
            listResult[0].pluginList.forEach { pluginInfo ->
                val mapResult = mutableMapOf<String, String>()
                // Plugin files are matched by substring, so pluginName "a" matches both "a.apk"
                // and "ba.zip". Each plugin needs at least one matching entry, because first()
                // takes whichever match the map yields first.
                mapPlug.filter {
                    it.key.contains(pluginInfo.pluginName!!)
                }.forEach {
                    mapResult[it.key] = it.value
                }
                val absolutePath = mapResult.values.first()
                listPlugs.add(pluginInfo.copy(
                    pluginInfo.pluginName,
                    pluginInfo.md5,
                    pluginInfo.size,
                    absolutePath))
            }
            // Only the first decoded manifest is rewritten, with the resolved plugin paths,
            // fullUpdate set to true and errorCode set to 0.
            listResult[0] = listResult[0].copy(
                artifactId = listResult[0].artifactId,
                artifactVersion = listResult[0].artifactVersion,
                pluginList = listPlugs,
                extInfo = listResult[0].extInfo,
                fullUpdate = true,
                errorCode = 0)
        } else {
            return listOf(TapManifest())
        }

        return listResult
    }

    override fun onConfigChanged(configId: String, code: Int, configName: String) {
        val newFile = File(configTrace.filePath)
        // Changes for other configs, or a path that does not exist yet, are ignored and notify no
        // one.
        if (configTrace.configId == configId && newFile.exists()) {
            file = newFile
        } else {
            return
        }
        notifyListener()
    }

    fun setFileListener(fileListener: (String, File) -> Unit) {
        // Setting the same listener again does nothing. A new listener is told the current
        // directory at once if the trace is already loaded or failed, so it need not wait for the
        // next change.
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (ConfigStates.isLoaded(configTrace.state) || ConfigStates.isFailed(configTrace.state)) {
                notifyListener()
            }
        }
    }
}
