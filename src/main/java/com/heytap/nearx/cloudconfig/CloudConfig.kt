package com.heytap.nearx.cloudconfig

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.MapTransformer
import com.heytap.nearx.cloudconfig.api.UpdateListener
import com.heytap.nearx.cloudconfig.bean.ConfigId
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.network.NetworkUtil
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.query.CollectionProvider
import com.heytap.nearx.cloudconfig.query.ConfigChangeCallback
import com.heytap.nearx.cloudconfig.query.ConfigOption
import com.heytap.nearx.cloudconfig.query.DefaultRegionEntry
import com.heytap.nearx.cloudconfig.query.FileService
import com.heytap.nearx.cloudconfig.query.IterableProvider
import com.heytap.nearx.cloudconfig.query.ListProvider
import com.heytap.nearx.cloudconfig.query.QueryObservable
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.update.CheckUpdateRequest
import com.heytap.nearx.cloudconfig.update.DirConfig
import com.heytap.nearx.cloudconfig.update.DownloadTracker
import com.heytap.nearx.cloudconfig.update.TYPE_DB
import com.heytap.nearx.cloudconfig.update.TYPE_DIR
import com.heytap.nearx.cloudconfig.update.TYPE_PLUGIN
import com.heytap.nearx.cloudconfig.update.UpdateChecker
import com.heytap.nearx.cloudconfig.update.UpdateLogic
import com.heytap.nearx.cloudconfig.update.task.writeRows
import com.heytap.nearx.cloudconfig.util.MainThreadExecutor
import com.heytap.nearx.net.HttpClient
import org.json.JSONObject
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cloud config client. Its caller gives it a Context, the product id, whether it is debuggable
 * (then it uses the test environment) and the key that the configs' files are signed with;
 * start() sets it going. Configs are read through service interfaces made by create().
 */
class CloudConfig(
    private val context: Context,
    productId: String,
    private val debuggable: Boolean,
    signatureKey: String
) {
    val logger = Logger()
    private val dispatcher = EventDispatcher()
    internal val areaHost = RegionConfigSource()
    internal val dirConfig = DirConfig(context, productId)
    private val fileService = FileService(this, logger)
    /**
     * Each retry the policy schedules runs checkUpdate() again.
     */
    internal val retryPolicy = RetryPolicy({ checkUpdate() })
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val providers = ConcurrentHashMap<String, EntityProvider<*>>()
    private val hardcodes = CopyOnWriteArrayList<HardcodeResource>()
    private val entries = ConcurrentHashMap<Int, DefaultRegionEntry>()
    @Volatile private var option: ConfigOption = ConfigOption.DefaultConfigOption

    /** True once start() has set up the area host and installed the built-in content. */
    @Volatile var isInitialized = false
        private set

    /** True once the first update check's answer has been handled. */
    @Volatile var hasFiredFirst = false
        private set

    private val stateListener: UpdateListener = object : UpdateListener {
        override fun onConfigUpdateError(type: Int, configCode: String, errorCode: Int, throwable: Throwable) {
            logger.warn(TAG, "$configCode: $errorCode $throwable")
            // Up to date (-5) leaves the stored content loaded; every other code is a failure.
            getConfigTrace(configCode).update(if (errorCode == -5) ConfigStates.LOADED else ConfigStates.FAILED, code = errorCode)
            // The provider hears the same error code as the trace.
            providers[configCode]?.onConfigChanged(configCode, errorCode, configCode)
            // The checker hears the version the trace still holds, not a new one.
            updateChecker.onDownloadFinished(configCode, getConfigTrace(configCode).version, errorCode)
        }

        override fun onConfigChecking(configCode: String) = getConfigTrace(configCode).update(ConfigStates.CHECKING)

        override fun onConfigDownloading(type: Int, configCode: String, version: Int) =
            getConfigTrace(configCode).update(ConfigStates.DOWNLOADING)

        override fun onConfigRemoved(type: Int, configCode: String, version: Int, path: String) {
            // A removed config is marked failed with code -1, and its provider hears -1 too.
            getConfigTrace(configCode).update(ConfigStates.FAILED, code = -1)
            providers[configCode]?.onConfigChanged(configCode, -1, configCode)
        }

        override fun onAreaHostEmpty(networkType: String) = logger.warn(TAG, "no update host yet, network: $networkType")
    }

    private val logic: UpdateLogic = object : UpdateLogic {
        // The !! make an item without a type, code or version throw once its download finishes.
        override fun newDownloadTracker(item: UpdateConfigItem) =
            DownloadTracker(item) { installed(item.type!!, item.config_code!!, item.version!!, it, ConfigStates.INITIALIZED) }

        override fun recordStat(context: Context, category: String, event: String, map: Map<String, String>) =
            logger.i("Stat", "$category/$event $map")

        override fun onError(message: String, throwable: Throwable) {
            logger.e(TAG, "update check failed: $message")
            // Each failure schedules a backed-off check through the retry policy.
            retryPolicy.recordFailure(System.currentTimeMillis().toString())
        }
    }

    private val httpClient = HttpClient()

    /**
     * Property initializers run in declaration order, so httpClient, stateListener and logic must
     * stay above this line or the checker would receive null.
     */
    private val updateChecker: UpdateChecker = UpdateChecker(
        dirConfig, logger, stateListener, httpClient, areaHost, retryPolicy,
        CheckUpdateRequest(httpClient, productId), signatureKey, logic
    )

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val type = NetworkUtil.networkType(context)
            dispatcher.onNetworkChanged(type)
            // A download that waited for Wi-Fi goes on when Wi-Fi comes.
            if (type == "WIFI" && dirConfig.networkCondition() == 1) checkUpdate()
        }
    }

    fun context() = context

    fun logger() = logger

    fun debuggable() = debuggable

    fun eventDispatcher() = dispatcher

    internal fun setConfigOption(option: ConfigOption) {
        this.option = option
    }

    internal fun setEntry(index: Int, entry: DefaultRegionEntry) {
        entries[index] = entry
    }

    /**
     * Empty until setEntry puts an entry at index 0.
     */
    fun regionCode() = entries[0]?.regionCode(option, context, logger) ?: ""

    fun addHardcodeSource(resource: HardcodeResource) {
        hardcodes.add(resource)
    }

    /**
     * Listens to connectivity, then on the work thread sets up the area host, installs built-in
     * content, tells the listeners the config ids and checks for updates.
     */
    fun start() {
        context.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        dirConfig.networkListening = true
        // initialize() runs before the first checkUpdate(). Built-in content is installed and its
        // configs registered before the check reads traces.keys.
        MainThreadExecutor.execute(Runnable {
            initialize()
            checkUpdate()
        })
    }

    internal fun initialize() {
        areaHost.initialize(this)
        hardcodes.forEach { it.install() }
        // Set after the built-in content is installed and before listeners hear the config ids.
        isInitialized = true
        // Only configs registered by now are listed.
        dispatcher.onConfigIdListChanged(traces.values.map { ConfigId(it.configId, it.type, it.version) })
    }

    fun checkUpdate() {
        // Only configs registered by this moment are checked. One created later waits for the next
        // check.
        updateChecker.checkUpdate(context, traces.keys.toList())
        // Set through MainThreadExecutor after the checker call returns.
        MainThreadExecutor.execute(Runnable { hasFiredFirst = true })
    }

    /**
     * A service whose every method queries the config: its arguments are the conditions (column
     * named as the parameter), its return type the result (a List, or the first match). A method
     * that returns Disposable takes a callback last, which hears the result again as the config
     * changes, until disposed.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>, configId: String, configType: Int): T {
        // Registering first means the trace and provider exist before any query runs.
        register(configId, configType)
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, arguments ->
            val args = arguments ?: emptyArray()
            val cached = method.returnType == Disposable::class.java
            // For a Disposable method, the result shape comes from the callback's parameter type,
            // not from the return type.
            val (many, resultType) = resultShape(if (cached) method.genericParameterTypes.last() else method.genericReturnType)
            // Nulls and callbacks are not conditions. Names come from reflection and read arg0,
            // arg1, … unless the class file keeps parameter names. For example, byId(7, cb) gives
            // {id=7}.
            val conditions = args.indices.filter { args[it] != null && args[it] !is Function1<*, *> }
                .associate { method.parameters[it].name to args[it].toString() }
            QueryObservable.create<Any>(this, configId, cached).query<Any?>(QueryParams(configId, resultType, conditions.toMutableMap())) { _, list ->
                val result = if (many) list else list.firstOrNull()
                if (cached) (args.last() as (Any?) -> Unit)(result) else result
            }
        } as T
    }

    /** Hears each new file of a directory or plugin config. */
    fun observeFile(configId: String): Observable<File> = fileService.observeFile(configId)

    internal fun provider(configCode: String, configType: Int): EntityProvider<*> = providers.getOrPut(configCode) {
        val trace = getConfigTrace(configCode)
        // A configType of 0 or below falls back to the trace's type. The first call for a code
        // fixes its provider.
        when (if (configType > 0) configType else trace.type) {
            // Directory and plugin providers are registered with fileService so observeFile hears
            // their files.
            TYPE_DIR -> ListProvider(trace).also { fileService.register(it) }
            TYPE_PLUGIN -> CollectionProvider(trace).also { fileService.register(it) }
            else -> IterableProvider<CoreEntity>(trace)
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <U : Any> entityConverter(entityType: Class<U>, resultType: Class<*>): EntityConverter<U, Any> =
        EntityAdapter(resultType) as EntityConverter<U, Any>

    /**
     * An unknown code is registered as a database config.
     */
    fun getConfigTrace(configCode: String): ConfigTrace = traces[configCode] ?: register(configCode, TYPE_DB)

    /** Registers a config with what is stored of it, and its provider. */
    private fun register(configId: String, type: Int): ConfigTrace {
        // An existing trace is kept, so a config's type is the one it was first registered with.
        val trace = traces.getOrPut(configId) {
            ConfigTrace(configId, type).apply {
                val version = dirConfig.configVersion(configId)
                // A stored version above 0 makes the trace loaded at once from its file.
                if (version > 0) update(ConfigStates.LOADED, version, dirConfig.configFilePath(configId, version, type))
            }
        }
        provider(configId, type)
        return trace
    }

    /** A config version is in place at path: store it, drop the older one, tell providers and listeners. */
    internal fun installed(type: Int, configCode: String, version: Int, path: String, state: Int) {
        val trace = register(configCode, type)
        // The older file is deleted only when the path differs, so installing again at the same
        // path keeps it.
        if (trace.filePath.isNotEmpty() && trace.filePath != path) File(trace.filePath).deleteRecursively()
        dirConfig.saveConfigVersion(configCode, version)
        // Code 0 clears any earlier error code.
        trace.update(state, version, path, 0)
        providers[configCode]?.onConfigChanged(configCode, 0, configCode)
        dispatcher.onConfigUpdated(type, configCode, version, path)
        updateChecker.onDownloadFinished(configCode, version, 0)
    }

    /**
     * Examples: List<Foo> gives (true, Foo); Foo gives (false, Foo); a callback (List<Foo>) ->
     * Unit gives (true, Foo).
     */
    private fun resultShape(type: Type): Pair<Boolean, Class<*>> {
        var t = type
        if (t is ParameterizedType && t.rawType == Function1::class.java) t = t.actualTypeArguments[0]
        // A Kotlin callback parameter appears as Function1<? super T, Unit>, so the lower bound is
        // the real type.
        if (t is WildcardType) t = t.lowerBounds.firstOrNull() ?: t.upperBounds[0]
        val many = t is ParameterizedType && Collection::class.java.isAssignableFrom(t.rawType as Class<*>)
        // An element type of ? extends Foo gives Foo.
        if (many) t = (t as ParameterizedType).actualTypeArguments[0].let { if (it is WildcardType) it.upperBounds[0] else it }
        // A generic type such as Map<K, V> becomes its raw class.
        return many to ((t as? ParameterizedType)?.rawType ?: t) as Class<*>
    }

    companion object {
        private const val TAG = "CloudConfig"
    }
}

/** Tells every listener what CloudConfig tells it. */
class EventDispatcher : ConfigChangeCallback {
    /**
     * Listeners can be added while an event is being delivered. Delivery iterates a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<ConfigChangeCallback>()

    fun addListener(listener: ConfigChangeCallback) {
        listeners.add(listener)
    }

    override fun onConfigUpdated(type: Int, configId: String, version: Int, path: String) =
        listeners.forEach { it.onConfigUpdated(type, configId, version, path) }

    override fun onNetworkChanged(networkType: String) = listeners.forEach { it.onNetworkChanged(networkType) }

    override fun onConfigIdListChanged(configIdList: List<ConfigId>) = listeners.forEach { it.onConfigIdListChanged(configIdList) }
}

/**
 * Builds a result type from a stored row through its constructor: a parameter fooBar takes the
 * column foo_bar. As a MapTransformer it turns a query's parameter names into those columns.
 */
internal class EntityAdapter(private val type: Class<*>) : EntityConverter<CoreEntity, Any>, MapTransformer {
    override fun invoke(from: CoreEntity): Any {
        // A CoreEntity result type gets the row as it is.
        if (type.isInstance(from)) return from
        // Uses the constructor with the most parameters. maxBy throws NoSuchElementException when
        // the type has no constructor.
        val constructor = type.constructors.filterNot { it.isSynthetic }.maxBy { it.parameterCount }
        return constructor.newInstance(*constructor.parameters.map { parameter ->
            val value = from.data[column(parameter.name)]
            when (parameter.type) {
                // Column text is parsed. A non-number throws NumberFormatException, and a null
                // passed into a primitive int or long parameter makes newInstance throw.
                Int::class.java, Integer::class.java -> value?.toInt()
                Long::class.java, java.lang.Long::class.java -> value?.toLong()
                else -> value
            }
        }.toTypedArray())
    }

    override fun transform(map: Map<String, String>) = map.mapKeys { column(it.key) }

    /**
     * For example, userId becomes user_id and configV2Code becomes config_v2_code. URLPath becomes
     * urlpath, because an uppercase letter after another uppercase letter gets no underscore.
     */
    private fun column(name: String) = name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
}

/** An area's update host, as the area host config stores it. */
data class HostEntry(val area: String, val host: String) {
    fun area() = area

    fun host() = host
}

/** The area host config, queried by area. */
interface HostEntryProvider {
    fun hostEntry(area: String?): HostEntry?
}

/**
 * Built-in content of a database config, from the provider that reads it: JSON
 * {"configCode": …, "version": …, "rows": [{column: value, …}, …]}. Installed at start when newer
 * than what is stored.
 */
class HardcodeResource(
    private val bytes: ByteArray,
    private val provider: ConfigProvider,
    private val cloudConfig: CloudConfig,
    private val logger: Logger
) {
    internal fun install() {
        // Kotlin's String(bytes) decodes as UTF-8.
        val json = JSONObject(String(bytes))
        val code = json.getString("configCode")
        val version = json.getInt("version")
        // An equal or older version is skipped, so built-in content never replaces a stored config
        // of the same or newer version.
        if (version <= cloudConfig.dirConfig.configVersion(code)) return
        val path = cloudConfig.dirConfig.configFilePath(code, version, TYPE_DB)
        // The rows are written before installed(), so the trace only points at the path once the
        // file is there.
        writeRows(File(path), json.getJSONArray("rows"))
        // Marked LOADED rather than INITIALIZED because this content did not come from the
        // network.
        cloudConfig.installed(TYPE_DB, code, version, path, ConfigStates.LOADED)
        logger.i("HardcodeResource", "${provider.javaClass.simpleName}: installed $code version $version")
    }
}
