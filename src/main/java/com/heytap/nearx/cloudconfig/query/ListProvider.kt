/*
 * Exposes a config stored as a single file, returning it as a one-element list and reporting path
 * changes to the one listener that FileService installs.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File

internal class ListProvider(private val configTrace: ConfigTrace) : EntityProvider<File> {

    private val configId: String = configTrace.configId
    private var file: File = File(configTrace.filePath)

    private var fileListener: ((String, File) -> Unit)? = null

    private fun notifyListener() {
        fileListener?.invoke(configId, file)
    }

    override fun query(queryParams: QueryParams): List<File> {
        //configTrace 的 filePath 已变更时重新获取文件
        if (file.absolutePath != configTrace.filePath) {
            file = File(configTrace.filePath)
        }
        return listOf(file)
    }

    override fun onConfigChanged(configId: String, code: Int, configName: String) {
        val newFile = File(configTrace.filePath)
        // For a failed config (negative code) whose file is absent, the listener is still told, so
        // observers learn of the failure. In any other case, only an existing file for this config
        // notifies.
        if (code < 0 && !newFile.exists() && configTrace.configId == configId) {
            //配置失败且文件不存在时，同样重新获取文件并通知
            file = File(configTrace.filePath)
        } else if (configTrace.configId == configId && newFile.exists()) {
            file = newFile
        } else {
            return
        }
        notifyListener()
    }

    fun setFileListener(fileListener: (String, File) -> Unit) {
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (ConfigStates.isLoaded(configTrace.state) || ConfigStates.isFailed(configTrace.state)) {
                notifyListener()
            }
        }
    }
}
