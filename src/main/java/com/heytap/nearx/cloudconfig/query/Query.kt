/*
 * Holds the query side of a config: the listener interface that EventDispatcher passes events to,
 * the region lookup behind CloudConfig.regionCode(), and the provider that answers a database
 * config's queries. The provider gets conditions keyed by column. It opens the config's file
 * read-only, selects the matching rows from its entity table and returns each row as a map from
 * column to string.
 */
package com.heytap.nearx.cloudconfig.query

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.RegionConfigSource
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigId
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File
import java.util.Locale

/** What CloudConfig tells its listeners. */
interface ConfigChangeCallback {
    fun onConfigUpdated(type: Int, configId: String, version: Int, path: String)

    fun onNetworkChanged(networkType: String)

    fun onConfigIdListChanged(configIdList: List<ConfigId>)
}

interface ConfigOption {
    fun countryCode(context: Context, logger: Logger): String

    /** The region from the system's region properties, else the locale's country. */
    object DefaultConfigOption : ConfigOption {
        override fun countryCode(context: Context, logger: Logger): String {
            // The region-property key is tried before the mark key, and a property that reads
            // empty falls through. If both are empty, the locale's country is used, so a locale of
            // en_US gives "US".
            val region = listOf(RegionConfigSource.regionPropertyKey, RegionConfigSource.regionMarkKey)
                .map { systemProperty(it) }.firstOrNull { it.isNotEmpty() }
            return (region ?: Locale.getDefault().country).uppercase()
        }

        fun defaultOption(): ConfigOption = this

        private fun systemProperty(key: String) = try {
            // Any exception from the reflective call yields "", so the caller falls back to the
            // next key or to the locale.
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
        } catch (e: Exception) {
            ""
        }
    }
}

/** The entry that gives the region code, through the config option. */
class DefaultRegionEntry private constructor() {
    fun regionCode(option: ConfigOption, context: Context, logger: Logger) = option.countryCode(context, logger)

    companion object {
        fun create() = DefaultRegionEntry()
    }
}

/** Turns a query's entities into its result. */
typealias ResultAdapter = (QueryParams, List<*>) -> Any?

/** A database config's rows that match the query's conditions (column = value). */
internal class IterableProvider<T>(private val configTrace: ConfigTrace) : EntityProvider<CoreEntity> {

    override fun query(queryParams: QueryParams): List<CoreEntity> {
        // A config that has no file yet, or whose path is a directory, returns no rows instead of
        // failing to open.
        if (!File(configTrace.filePath).isFile) return emptyList()
        val conditions = queryParams.replaceMap
        // Column names are double-quoted with inner quotes doubled, and values are passed as bind
        // arguments. For example, {region: "CN", ver: "2"} gives "region" = ? AND "ver" = ? bound
        // to CN and 2. With no conditions, the WHERE clause is left out and every row is returned.
        val where = conditions.keys.joinToString(" AND ") { "\"${it.replace("\"", "\"\"")}\" = ?" }
        return SQLiteDatabase.openDatabase(configTrace.filePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT * FROM entity" + (if (where.isEmpty()) "" else " WHERE $where"), conditions.values.toTypedArray()).use { cursor ->
                val rows = mutableListOf<CoreEntity>()
                while (cursor.moveToNext()) {
                    // Each value is read with getString, so a row maps column names to strings, or
                    // to null, whatever their stored type.
                    rows += CoreEntity(cursor.columnNames.indices.associate { cursor.getColumnName(it) to cursor.getString(it) })
                }
                rows
            }
        }
    }

    // Nothing is held in memory, so the next query reads whatever file configTrace points to by
    // then.
    override fun onConfigChanged(configId: String, code: Int, configName: String) {
    }
}
