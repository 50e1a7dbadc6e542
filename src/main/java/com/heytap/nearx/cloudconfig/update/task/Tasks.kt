package com.heytap.nearx.cloudconfig.update.task

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.api.PluginConfig
import com.heytap.nearx.cloudconfig.bean.ConfigId
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.update.DirConfig
import com.heytap.nearx.cloudconfig.update.DownloadTracker
import com.heytap.nearx.cloudconfig.update.TYPE_DB
import com.heytap.nearx.cloudconfig.update.TYPE_DIR
import com.heytap.nearx.cloudconfig.update.TYPE_PLUGIN
import com.heytap.nearx.net.HttpClient
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A failed result carries an empty path.
 */
internal class DownloadResult(private val success: Boolean, private val configId: ConfigId, private val path: String) {
    fun isSuccess() = success

    fun configInfo(): ConfigId? = configId

    fun filePath() = path
}

/**
 * Fetches an item's file, trying retryTime times, and checks its sign: the hex HMAC-SHA256 of the
 * file with the signature key. Failures set the tracker's code: -9 not fetched, -10 bad signature.
 */
internal class Downloader(
    private val dirConfig: DirConfig,
    private val httpClient: HttpClient,
    private val tracker: DownloadTracker,
    private val item: UpdateConfigItem,
    private val signatureKey: String,
    private val retryTime: Int
) {
    fun download(): DownloadResult {
        // config_code must be set. A missing type or version counts as 0.
        val id = ConfigId(item.config_code!!, item.type ?: 0, item.version ?: 0)
        // This error is reported only when the item has no url. An IOException from any attempt
        // replaces it.
        var error: Exception = IOException("no url for ${id.configCode}")
        // At least one attempt is made, even when retryTime is 0 or negative.
        repeat(maxOf(retryTime, 1)) {
            try {
                val bytes = httpClient.get(item.url ?: throw error)
                // A signature mismatch ends the download without a retry. Only IOExceptions lead
                // to another attempt.
                if (sign(bytes, signatureKey) != item.sign) {
                    tracker.setErrorCode(-10)
                    tracker.recordError(SecurityException("signature of ${id.configCode} does not match"))
                    return DownloadResult(false, id, "")
                }
                val file = dirConfig.downloadFile(id.configCode, id.version)
                file.writeBytes(bytes)
                return DownloadResult(true, id, file.path)
            } catch (e: IOException) {
                error = e
            }
        }
        tracker.setErrorCode(-9)
        tracker.recordError(error)
        return DownloadResult(false, id, "")
    }

    companion object {
        fun sign(bytes: ByteArray, key: String): String = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            // Lower-case hex, two digits per byte: 32 bytes give 64 characters, which must equal
            // item.sign exactly.
            doFinal(bytes).joinToString("") { "%02x".format(it) }
        }
    }
}

/** Installs a downloaded file at the config version's path with write, then hands the path to the tracker. */
private fun install(result: DownloadResult, tracker: DownloadTracker, path: String, write: (File, File) -> Unit) {
    val download = File(result.filePath())
    val target = File(path)
    // The old content is cleared first, so files from a previous install at this path are not
    // mixed in.
    target.deleteRecursively()
    try {
        write(download, target)
    } catch (e: Exception) {
        // A failed write leaves no half-installed target, and the error still reaches the caller.
        target.deleteRecursively()
        throw e
    } finally {
        // The downloaded file is removed whether or not the install worked.
        download.delete()
    }
    // Reached only after write succeeds, so the tracker never hears of a failed install.
    tracker.installed(path)
}

private fun DownloadResult.path(config: PluginConfig, type: Int) = configInfo()!!.let { config.configFilePath(it.configCode, it.version, type) }

internal fun unzip(zip: File, dir: File) {
    ZipInputStream(zip.inputStream()).use { input ->
        generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
            File(dir, entry.name).apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
        }
    }
}

/** Writes rows (JSON objects of column to value) as the table "entity" of a new SQLite database. */
internal fun writeRows(db: File, rows: JSONArray) {
    db.parentFile?.mkdirs()
    // The database starts from an empty file, so rows from an older version never remain.
    db.delete()
    val objects = (0 until rows.length()).map { rows.getJSONObject(it) }
    // Columns are the union of all rows' keys in first-seen order. A row lacking a key gets NULL
    // there.
    val columns = objects.flatMap { it.keys().asSequence().toList() }.distinct()
    SQLiteDatabase.openOrCreateDatabase(db, null).use { database ->
        database.execSQL("CREATE TABLE entity (${columns.joinToString { "\"$it\" TEXT" }})")
        objects.forEach { row ->
            database.insert("entity", null, ContentValues().apply { row.keys().forEach { put(it, row.getString(it)) } })
        }
    }
}

/** A directory config: a zip, unpacked into the config's folder. */
internal class DirUnpacker(private val dirConfig: DirConfig, private val result: DownloadResult, private val tracker: DownloadTracker) {
    fun unpack() = install(result, tracker, result.path(dirConfig, TYPE_DIR), ::unzip)
}

/** A database config: a JSON array of rows, written into the config's SQLite table. */
internal class DbUnpacker(private val dirConfig: DirConfig, private val result: DownloadResult, private val tracker: DownloadTracker) {
    fun unpack() = install(result, tracker, result.path(dirConfig, TYPE_DB)) { from, to -> writeRows(to, JSONArray(from.readText())) }
}

/** A plugin config: a zip of its plugins and their TapManifest, unpacked into the plugin folder. */
internal class PluginUnpacker(private val config: PluginConfig, private val result: DownloadResult, private val tracker: DownloadTracker) {
    fun unpack() = install(result, tracker, result.path(config, TYPE_PLUGIN)) { from, to ->
        unzip(from, to)
        // Checked after unzipping, so a zip without a manifest fails and install removes the
        // unpacked folder.
        if (!File(to, "TapManifest").isFile) throw IOException("plugin config has no TapManifest")
    }
}
