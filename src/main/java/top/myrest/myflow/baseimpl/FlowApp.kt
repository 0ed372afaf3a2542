/*
 * Starts the program and manages its plugins. start() wires the shared Replacement, the saved
 * runtime properties, the language bundle and two event handlers, then loads plugins, applies the
 * theme file and the proxy, and emits AppStartedEvent. Plugins are registered in PluginRegistry by
 * path, each external one with its own class loader whose parent is AppInfo.actionWindowLoader.
 * Every load or uninstall ends by rebuilding AppInfo.mainToolbars from the enabled toolbars.
 * AppInfo.runtimeProps must be loaded before loadPlugins, configTheme or configProxy run, since
 * all three read it.
 */
package top.myrest.myflow.baseimpl

import androidx.compose.ui.graphics.Color
import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import java.net.URI
import java.net.URLClassLoader
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.RuntimeProps
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.Actions
import top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.plugin.PluginConfigInitializer
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.baseimpl.setting.PinKeywordAndMainToolbarSettingMainToolbars
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.component.ComposeApis
import top.myrest.myflow.component.Composes
import top.myrest.myflow.event.AppStartedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson

/**
 * What the program's parts share: the app and the settings page's keys.
 */
class Replacement(val flowApp: FlowApp, val settingKeys: SettingKeys)

class FlowApp {

    private val log: Logger = LoggerFactory.getLogger(FlowApp::class.java)

    /**
     * Joins the parts, reads the saved settings and loads the plugins; App() then shows them.
     */
    fun start() {
        replacement = Replacement(this, SettingKeys())
        // Loaded before every later step of start(), which reads plugin paths, the theme and the
        // proxy from it.
        AppInfo.runtimeProps = RuntimeProps.load()
        LanguageBundle.load()
        EventBus.register(ActionHandlerDispatcher())
        EventBus.register(ActionResultExecutor())
        PluginConfigInitializer.initPluginConfigure()
        // Hands ComposeApis the ActionFuncPageResultImpl constructor, which takes a plugin id and
        // a page content result.
        Composes.apis = ComposeApis(::ActionFuncPageResultImpl)
        loadPlugins()
        configTheme()
        configProxy()
        // Emitted last, once plugins, theme and proxy are in place.
        EventBus.emit(AppStartedEvent())
    }

    /**
     * Loads the builtin plugin and each external plugin folder that is not loaded yet.
     */
    fun loadPlugins() {
        // Paths already registered are skipped, so calling this again, as after adding a path,
        // loads only the paths not yet registered.
        val loaded = Plugins.listPluginInfo().map { it.path }
        // The builtin plugin's spec comes from the classpath, and its classes load through
        // AppInfo.actionWindowLoader itself.
        if ("builtin" !in loaded) {
            load("builtin", ResourceUtil.readUtf8Str("builtin/plugin-spec.yml"), AppInfo.actionWindowLoader)
        }
        // Blank entries are dropped. For a folder /p holding a.jar, the loader gets /p itself plus
        // /p/a.jar. listFiles doesn't descend into subfolders, and it yields null for a missing
        // folder, which leaves only the folder URL.
        AppInfo.runtimeProps.externalPluginPaths.filter { it.isNotBlank() && it !in loaded }.forEach { path ->
            val dir = File(path)
            // The folder holds the plugin's classes, or its jars
            val urls = (listOf(dir) + dir.listFiles { f -> f.name.endsWith(".jar") }.orEmpty()).map { it.toURI().toURL() }
            // Each external plugin gets its own URLClassLoader parented on
            // AppInfo.actionWindowLoader, so classes the app already has are looked up there
            // first.
            load(path, FileUtil.readUtf8String(File(dir, "plugin-spec.yml")), URLClassLoader(urls.toTypedArray(), AppInfo.actionWindowLoader))
        }
        // Rebuilt after loading so that the new plugins' enabled toolbars appear.
        showMainToolbars()
    }

    /**
     * Parses the YAML spec, registers the plugin under its path, then binds its language bundle by
     * plugin id. Any exception is logged with the path and swallowed, so one broken plugin does
     * not stop the rest of loadPlugins.
     */
    private fun load(path: String, spec: String, classLoader: ClassLoader) {
        try {
            val specification = Jackson.yamlMapper.readValue(spec, PluginSpecification::class.java)
            PluginRegistry.register(path, specification, null, classLoader)
            val bundle = PluginRegistry.bundleLanguage(specification.id, path, specification.languageBundleName, classLoader)
            Plugins.reBundleLanguage(specification.id, bundle)
        } catch (e: Exception) {
            log.error("load plugin error: {}", path, e)
        }
    }

    /**
     * Unregisters the plugins loaded from [path]; with [removePath] the path also leaves the saved list.
     */
    fun uninstallPlugin(path: String, removePath: Boolean) {
        // Every info loaded from this path is removed: first its actions by plugin id, then its
        // callback extensions, then the info itself.
        Plugins.listPluginInfo().filter { it.path == path }.forEach { info ->
            Actions.unregister(info.specification.id)
            info.callbackExtensionMap.values.forEach(ActionCallbackExtensions::remove)
            Plugins.removeInfo(info.specification.id)
        }
        if (removePath) {
            // List minus drops only the first equal entry: [a, b, a] - a gives [b, a].
            AppInfo.runtimeProps.externalPluginPaths = (AppInfo.runtimeProps.externalPluginPaths - path).toMutableList()
        }
        // Rebuilt so that the removed plugin's toolbar handlers leave AppInfo.mainToolbars.
        showMainToolbars()
    }

    private fun showMainToolbars() {
        // Keeps the enabled pairs in the saved main toolbar order and drops pairs whose plugin
        // gave no handler for the toolbar.
        AppInfo.mainToolbars.set(PinKeywordAndMainToolbarSettingMainToolbars().invoke().value.filter { it.enabled }.mapNotNull { it.handler })
    }

    /**
     * Applies the colours of the JSON theme file that runtimeProps.theme names; a colour it leaves out stays.
     */
    fun configTheme() {
        val file = File(AppInfo.runtimeProps.theme)
        // A missing or blank path, or a folder, leaves the current colours untouched.
        if (!file.isFile) return
        val theme = Jackson.yamlMapper.readValue(file, Map::class.java)
        // A colour must be a string that Color.decode reads, such as "#1E88E5". Its rgb carries
        // alpha 0xFF, so theme colours are opaque. A missing or non-string value keeps the current
        // colour.
        fun color(name: String, default: Color) = (theme[name] as? String)?.let { Color(java.awt.Color.decode(it).rgb) } ?: default
        // copy keeps each field the file doesn't name, and isLight changes only when the file
        // gives a boolean.
        AppInfo.themeColors = AppInfo.themeColors.run {
            copy(
                primary = color("primary", primary),
                primaryVariant = color("primaryVariant", primaryVariant),
                secondary = color("secondary", secondary),
                secondaryVariant = color("secondaryVariant", secondaryVariant),
                background = color("background", background),
                surface = color("surface", surface),
                onPrimary = color("onPrimary", onPrimary),
                onSecondary = color("onSecondary", onSecondary),
                onBackground = color("onBackground", onBackground),
                onSurface = color("onSurface", onSurface),
                isLight = theme["isLight"] as? Boolean ?: isLight,
            )
        }
    }

    /**
     * Points the JVM's HTTP and HTTPS proxy at runtimeProps.proxy ("host:port" or a URL); blank or
     * unreadable text clears it.
     */
    fun configProxy() {
        val proxy = AppInfo.runtimeProps.proxy.trim()
        val uri = runCatching { URI(if ("://" in proxy) proxy else "http://$proxy") }.getOrNull()
        for (scheme in listOf("http", "https")) {
            // The http and https properties both get the same host and port, whatever scheme the
            // text named. A null uri, or one with no host, clears them.
            if (uri?.host == null) {
                System.clearProperty("$scheme.proxyHost")
                System.clearProperty("$scheme.proxyPort")
            } else {
                System.setProperty("$scheme.proxyHost", uri.host)
                // A URI without a port reports -1, so "proxy.local" is set to port 80.
                System.setProperty("$scheme.proxyPort", "${if (uri.port > 0) uri.port else 80}")
            }
        }
    }
}

fun main() {
    FlowApp().start()
    App()
}
