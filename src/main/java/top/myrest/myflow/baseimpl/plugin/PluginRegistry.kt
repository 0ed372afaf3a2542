/*
 * Loads one plugin's specification into the running app. register first records the plugin as
 * STOPPED, lets the optional cycle listener veto loading, then builds the plugin's action
 * handlers, toolbars, result-callback extensions, translator and data encryptors through the
 * plugin's class loader. It then records the plugin again as RUNNING with those instances.
 * Handlers are bound to their user keywords in Actions and extensions to the plugin id in
 * ActionCallbackExtensions, while JSON theme paths are rewritten in place. bundleLanguage
 * separately reads a plugin's language yml into a map or a named bundle class and hands it to
 * translate.
 */
package top.myrest.myflow.baseimpl.plugin

import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.util.ReflectUtil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.action.Actions
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.data.DataEncryptor
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.Translator
import top.myrest.myflow.language.findAvailableLanguage
import top.myrest.myflow.language.translate
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginCycleListener
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.getJavaClassName
import top.myrest.myflow.util.initClass

object PluginRegistry {

    private val log: Logger = LoggerFactory.getLogger(PluginRegistry::class.java)

    private val maxOldIdx = AtomicInteger(0)

    private val preNowIdx = AtomicInteger(0)

    fun register(
        path: String,
        spec: PluginSpecification,
        cycleListener: PluginCycleListener?,
        classLoader: ClassLoader,
    ) {
        log.info("prepare plugin: {}", spec.id)
        // The entry is stored as STOPPED before any listener call or class loading, so a plugin
        // that is skipped or whose load throws midway keeps a stopped record.
        val preInfo = ParsedPluginInfo(path, spec, PluginState.STOPPED, cycleListener)
        Plugins.putInfo(preInfo)

        // 加载前回调
        val state = cycleListener?.beforeLoad(path) ?: PluginState.RUNNING
        if (state.isNotRunning) {
            // copy keeps path, spec and listener and changes only the state, so nothing is
            // instantiated for a vetoed plugin.
            Plugins.putInfo(preInfo.copy(state = state))
            return
        }

        // 加载
        // 开始加载前回调
        cycleListener?.onPluginRun()

        // 注册Action
        val (actionHandlerMap, toolbarMap) = registerActions(spec.id, spec.actions, classLoader)
        // 注册Extension
        val extensionMap = registerExtensions(
            spec.id, spec.actionResultCallbackExtensions, classLoader
        )
        // 处理主题
        resolveThemeProvider(path, spec)
        // 注册ActionWindow
        if (spec.actionWindows.isNotEmpty()) {
            AppInfo.provideActionWindows(spec.actionWindows)
        }
        val translator = getTranslator(spec, classLoader)
        val encryptors = getEncryptors(spec, classLoader)
        // instance is passed as null explicitly; the arguments after it are positional and must
        // follow the constructor's parameter order.
        Plugins.putInfo(
            ParsedPluginInfo(
                path,
                spec,
                PluginState.RUNNING,
                cycleListener,
                translator,
                instance = null,
                classLoader,
                actionHandlerMap,
                extensionMap,
                toolbarMap,
                encryptors
            )
        )
        // afterLoaded runs only after the RUNNING info is stored.
        cycleListener?.afterLoaded(path)

        log.info("loaded plugin: {} {}", spec.id, path)
    }

    private fun getEncryptors(
        spec: PluginSpecification,
        classLoader: ClassLoader,
    ): Map<String, DataEncryptor> {
        // Each encryptor is built separately: one that fails is logged and dropped without
        // affecting the others. associateBy keys by the instance's class name, and with duplicates
        // the last one wins.
        return spec.dataEncryptors.mapNotNull {
            try {
                initClass(it, classLoader) as DataEncryptor
            } catch (ex: Exception) {
                log.error("init data encryptor error", ex)
                null
            }
        }.associateBy { it.getJavaClassName() }
    }

    private fun getTranslator(
        spec: PluginSpecification,
        classLoader: ClassLoader,
    ): Translator? {
        // A translator is built only when the spec has one with a non-blank nameBundleId and
        // service; otherwise, or if construction fails, the plugin loads without one.
        val translator = spec.translator ?: return null
        if (translator.nameBundleId.isNullOrBlank()) return null
        if (translator.service.isNullOrBlank()) return null
        return try {
            initClass(translator.service, classLoader) as Translator
        } catch (ex: Exception) {
            log.error("init translator error", ex)
            null
        }
    }

    private fun resolveThemeProvider(path: String, spec: PluginSpecification) {
        spec.themes.forEach {
            // Only services ending in .json are touched. A value starting with '.' is resolved
            // against the plugin path, e.g. path /p with ./theme/dark.json gives
            // /p/theme/dark.json, and the spec's theme object is modified in place.
            if (it.service.endsWith(".json")) {
                val file =
                    if (it.service.startsWith('.')) FileUtil.file(path, it.service) else FileUtil.file(
                        it.service
                    )
                it.service = file.canonicalPath
            }
        }
    }

    /**
     * @return MutableMap | bundle instance | null
     */
    @Suppress("UNCHECKED_CAST")
    fun bundleLanguage(id: String, dir: String, bundleName: String?, classLoader: ClassLoader): Any? {
        // Searches dir/language for yml files, giving the detected language and its content;
        // either may be null.
        val (detectLanguage, content) = findAvailableLanguage(
            "$dir${File.separator}language",
            "",
            "yml"
        )

        var type = detectLanguage
        // fall back to the builtin language files shipped with the app
        val languageContent =
            if (id == "top.myrest.myflow.builtin" && detectLanguage == null && content == null) {
                type = if (AppInfo.runtimeProps.language
                        .isChinese()
                ) LanguageType.ZH_CN else LanguageType.EN_US
                ResourceUtil.readUtf8Str("builtin/language/${type.name.lowercase()}.yml")
            } else {
                content
            }

        // Content is parsed into the named bundle class or a LinkedHashMap; without content a
        // named bundle is instantiated bare; with neither the result is null.
        var languageBundle = if (languageContent != null) {
            val bundleClazz = if (bundleName.isNullOrEmpty()) {
                LinkedHashMap::class.java
            } else {
                Class.forName(bundleName, true, classLoader)
            }
            Jackson.yamlMapper.readValue(languageContent, bundleClazz)
        } else if (!bundleName.isNullOrEmpty()) {
            initClass(
                bundleName,
                classLoader
            )
        } else {
            null
        }

        if (!bundleName.isNullOrEmpty()) {
            // A named bundle has the loaded object written into its INSTANCE field, so code
            // reading that field sees the parsed values.
            ReflectUtil.setFieldValue(languageBundle, "INSTANCE", languageBundle)
        } else if (languageBundle != null && languageBundle is MutableMap<*, *>) {
            // Map bundles record the chosen language type under the languageType key.
            ReflectUtil.invoke<Any?>(languageBundle, "put", "languageType", type)
        }

        translate(languageBundle)

        return languageBundle
    }

    /**
     * 注册Action
     */
    private fun registerActions(
        pluginId: String,
        actions: List<PluginSpecification.ActionKeywordProps>,
        classLoader: ClassLoader,
    ): Pair<Map<String, ActionKeywordHandler>, Map<String, ActionKeywordToolbar>> {

        // A handler is kept only if it is not disabled in runtime props, the current platform is
        // not listed as unsupported, and its class name is not blank.
        val actionHandlerMap = try {
            actions.filter {
                when {
                    AppInfo.runtimeProps.disabledActionHandlers.contains(it.handler) -> {
                        log.info("disabled keyword: {}", it.handler)
                        false
                    }

                    it.unsupportedPlatforms.contains(Platforms.currPlatform) -> {
                        log.info("unsupported platform: {}", Platforms.currPlatform)
                        false
                    }

                    else -> it.handler.isNotBlank()
                }
            }.associate {
                it.handler to initClass(
                    it.handler,
                    classLoader
                ) as ActionKeywordHandler
            }
        } catch (ex: Exception) {
            // One failing handler discards all handlers and toolbars, so the plugin gets no
            // keywords.
            log.error("init action keyword handler error", ex)
            return Pair(emptyMap(), emptyMap())
        }

        val actionToolbarMap = try {
            // Toolbars are built from every action, including ones whose handler was filtered out;
            // a failure here also discards the handlers already built.
            actions.filter { it.toolbar.isNotEmpty() }
                .associate {
                    it.toolbar to initClass(
                        it.toolbar,
                        classLoader
                    ) as ActionKeywordToolbar
                }
        } catch (ex: Exception) {
            log.error("init action toolbar error", ex)
            return Pair(emptyMap(), emptyMap())
        }

        // Keywords are registered only after both maps succeed, so a failure above leaves Actions
        // untouched; filtered actions find no handler and are skipped.
        actions.forEach {
            actionHandlerMap[it.handler]?.let { handlerInstance ->
                it.userKeywords.forEach { keyword ->
                    Actions.register(keyword, handlerInstance, pluginId)
                }
            }
        }
        return Pair(actionHandlerMap, actionToolbarMap)
    }

    /**
     * 注册扩展
     */
    private fun registerExtensions(
        pluginId: String, extensions: List<PluginSpecification.NamedService>, classLoader: ClassLoader
    ): Map<String, ActionResultCallbackExtension> {

        // Construction is all-or-nothing: any failure returns an empty map and registers nothing.
        val extensionMap = try {
            extensions.associate {
                it.service to initClass<ActionResultCallbackExtension>(
                    it.service,
                    classLoader
                )
            }
        } catch (ex: Exception) {
            log.error("init action result callback extension error", ex)
            return emptyMap()
        }

        extensions.forEach {
            // The !! holds because every service became a key above; duplicate service names
            // register the same instance more than once.
            ActionCallbackExtensions.register(pluginId, extensionMap[it.service]!!)
        }

        return extensionMap
    }
}
