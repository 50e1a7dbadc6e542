/*
 * Runs a query against the entity provider registered for one config code and hands the resulting
 * list to a ResultAdapter. executeQuery picks a path by the provider's runtime kind. Iterable
 * providers have each non-null item passed through a converter obtained for CoreEntity, while
 * collection and list providers return their results unchanged. Before conversion, obtainAdapter
 * may rewrite the query's replace and normalize maps in place through a MapTransformer, tracking
 * rewritten queries by identity in a shared synchronized set. create chooses between this class
 * and its cached subclass.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.MapTransformer
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.util.Collections
import java.util.IdentityHashMap

/**
 * internal
 * QueryObserver Observable
 * @param T Entity
 */
internal open class QueryObservable<T : Any> protected constructor(
    private val cloudConfig: CloudConfig,
    val configCode: String
) {
    protected val observableName =
        "Observable[$configCode]"


    private val entityProvider = cloudConfig.provider(configCode, 0) as EntityProvider<Any>

    // The queries whose maps have already been transformed by the converter, by identity
    private val mapsApplied =
        Collections.newSetFromMap(Collections.synchronizedMap(IdentityHashMap<QueryParams, Boolean>()))

    private fun <U : Any> obtainAdapter(
        queryParams: QueryParams,
        entityType: Class<U>
    ): EntityConverter<U, Any>? {
        // The converter is looked up from the requested entity type to the query's own resultType.
        val adapter = cloudConfig.entityConverter(entityType, queryParams.resultType)
        val keysNeedReplace = queryParams.replaceMap
        val keysNeedNormalized = queryParams.normalizeMap
        // The maps are transformed only when at least one of them is non-empty. A query that runs
        // again gets the converter without its maps being transformed a second time.
        if (!keysNeedReplace.isNullOrEmpty() || !keysNeedNormalized.isNullOrEmpty()) {
            // The maps are transformed in place only once per query
            if (queryParams in mapsApplied) return adapter
            // The replace map is rewritten before the normalize map. Each rewrite happens only if
            // the converter is a MapTransformer and that map is non-empty.
            adapter.applyMapTransform(queryParams.replaceMap)
            adapter.applyMapTransform(queryParams.normalizeMap)
            // The query is recorded only after both maps have been rewritten.
            mapsApplied.add(queryParams)
        }
        return adapter
    }

    /**
     * Declared on a nullable receiver, so a null converter fails the MapTransformer cast and
     * returns without touching the map.
     */
    private fun <K, V> EntityConverter<K, V>?.applyMapTransform(originMap: MutableMap<String, String>?) {
        if (originMap.isNullOrEmpty()) return
        val transformer = this as? MapTransformer ?: return
        val transformed = transformer.transform(originMap)
        // Clearing and refilling keeps the same map instance, so the QueryParams object itself
        // carries the rewritten entries.
        originMap.clear()
        originMap.putAll(transformed)
    }

    open fun <R> query(
        queryParams: QueryParams,
        adapter: ResultAdapter
    ): R {
        return executeQuery(queryParams, adapter)
    }

    protected fun <R> executeQuery(queryParams: QueryParams, adapter: ResultAdapter): R {
        return try {
            // Types are tested in order, so a provider that is also an IterableProvider takes the
            // converting branch.
            val entities = when (entityProvider) {
                is IterableProvider<*> -> {
                    val coreContentAdapter: EntityConverter<CoreEntity, Any>? =
                        obtainAdapter(queryParams, CoreEntity::class.java)
                    // When the converter is null or returns null for an item, the original
                    // CoreEntity is kept.
                    with((entityProvider as IterableProvider<CoreEntity>).query(queryParams)) {
                        filterNotNull()
                            .map { item ->
                                coreContentAdapter?.invoke(item) ?: item
                            }
                    }
                }
                is CollectionProvider -> {
                    entityProvider.query(queryParams)
                }
                is ListProvider -> {
                    entityProvider.query(queryParams)
                }
                else -> {
                    emptyList<T>()
                }
            }
            cloudConfig.logger.debug("Query[$configCode]",
                "\n$queryParams, \nEntityProvider：${entityProvider.javaClass.simpleName}, \nQueryResult：$entities")

            adapter(queryParams, entities) as R
        } catch (e: Exception) {
            cloudConfig.logger.error("Query[$configCode]","query entities failed , reason is $e")

            // Exceptions from the provider or converter are logged, and the caller gets the
            // adapter's result for an empty list.
            adapter.invoke(queryParams, emptyList<T>()) as R
        }
    }

    companion object {
        /**
         * When cached is true, a CachedQueryObservable is returned instead of a plain instance.
         */
        fun <T : Any> create(
            cloudConfig: CloudConfig,
            configCode: String,
            cached: Boolean
        ): QueryObservable<T> {
            return if (cached) {
                CachedQueryObservable(cloudConfig, configCode)
            } else {
                QueryObservable(cloudConfig, configCode)
            }
        }
    }
}
