// Stand-in for the outside top.myrest.myflow API (no registry serves it): the loaded plugins and their specification.
package top.myrest.myflow.plugin

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TranslatorEntry
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.data.DataEncryptor
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.Translator

/** A plugin's plugin-spec.yml. */
data class PluginSpecification(
    val id: String = "",
    val pluginName: String = "",
    val languageBundleName: String? = null,
    val actions: List<ActionKeywordProps> = emptyList(),
    val actionResultCallbackExtensions: List<NamedService> = emptyList(),
    val actionWindows: List<NamedService> = emptyList(),
    val translator: NamedService? = null,
    val dataEncryptors: List<String> = emptyList(),
    val themes: List<NamedService> = emptyList(),
) {
    data class ActionKeywordProps(
        val handler: String = "",
        val userKeywords: List<String> = emptyList(),
        val pinName: String = "",
        val nameBundleId: String = "",
        val logo: String = "",
        val toolbar: String = "",
        val placeholderBundleId: String? = null,
        val unsupportedPlatforms: List<PlatformType> = emptyList(),
    ) {
        fun getPinId(pluginId: String) = "$pluginId.$pinName"
    }

    data class NamedService(var service: String = "", val nameBundleId: String = "")
}

interface PluginCycleListener {
    /** A state other than RUNNING stops the plugin from loading. */
    fun beforeLoad(path: String): PluginState

    fun onPluginRun()

    fun afterLoaded(path: String)
}

data class ParsedPluginInfo(
    val path: String,
    val specification: PluginSpecification,
    val state: PluginState,
    val cycleListener: PluginCycleListener?,
    val translator: Translator? = null,
    val instance: Any? = null,
    val classLoader: ClassLoader? = null,
    val actionHandlerMap: Map<String, ActionKeywordHandler> = emptyMap(),
    val callbackExtensionMap: Map<String, ActionResultCallbackExtension> = emptyMap(),
    val toolbarMap: Map<String, ActionKeywordToolbar> = emptyMap(),
    val encryptors: Map<String, DataEncryptor> = emptyMap(),
)

object Plugins {
    private val log = LoggerFactory.getLogger(Plugins::class.java)

    private val infos = ConcurrentHashMap<String, ParsedPluginInfo>()

    /** The language bundle of each plugin: a map or an instance of its bundle class. */
    internal val bundles = ConcurrentHashMap<String, Any>()

    fun putInfo(info: ParsedPluginInfo) {
        infos[info.specification.id] = info
    }

    fun getInfo(pluginId: String): ParsedPluginInfo? = infos[pluginId]

    fun removeInfo(pluginId: String) {
        infos.remove(pluginId)
        bundles.remove(pluginId)
    }

    fun listPluginInfo(onlyRunning: Boolean = false): List<ParsedPluginInfo> = infos.values.filter { !onlyRunning || it.state == PluginState.RUNNING }

    fun getActionHandler(handlerClassName: String): PluginActionKeywordHandler? = infos.values.firstNotNullOfOrNull { info ->
        info.actionHandlerMap[handlerClassName]?.let { PluginActionKeywordHandler(info.specification.id, it) }
    }

    /** Runs [block] with the plugin's class loader as the context loader; a failure is logged and gives null. */
    fun <T> runWithLoader(info: ParsedPluginInfo?, block: () -> T): T? {
        Thread.currentThread().contextClassLoader = info?.classLoader ?: AppInfo.actionWindowLoader
        return try {
            block()
        } catch (e: Exception) {
            log.error("plugin {} failed", info?.specification?.id, e)
            null
        } finally {
            Thread.currentThread().contextClassLoader = AppInfo.actionWindowLoader
        }
    }

    fun reBundleLanguage(pluginId: String, bundle: Any?) {
        if (bundle == null) bundles.remove(pluginId) else bundles[pluginId] = bundle
    }

    /** The running plugins' translators, in the order of runtimeProps.translators, enabled ones only; new ones are added to that list. */
    val translators: List<Translator>
        get() {
            val loaded = listPluginInfo(true).mapNotNull { info -> info.translator?.let { info.specification.translator!!.service to it } }.toMap()
            val entries = AppInfo.runtimeProps.translators
            loaded.keys.filter { s -> entries.none { it.translator == s } }.forEach { entries.add(TranslatorEntry(it, true)) }
            return entries.filter { it.enabled }.mapNotNull { loaded[it.translator] }
        }
}
