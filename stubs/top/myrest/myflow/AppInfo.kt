// Stand-in for the outside top.myrest.myflow API (no registry serves it): the app's shared state and its saved settings.
package top.myrest.myflow

import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import cn.hutool.core.io.FileUtil
import java.io.File
import java.util.Locale
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.util.Jackson

object AppInfo {
    var typography = Typography()

    var themeColors by mutableStateOf(
        darkColors(
            primary = Color(0xFF2B2D30), primaryVariant = Color(0xFF43454A), secondaryVariant = Color(0xFF2E436E),
            onPrimary = Color(0xFFDFE1E5), onSecondary = Color(0xFFDFE1E5),
        )
    )

    /** The loader of the app's own classes: the context loader outside plugin code. */
    val actionWindowLoader: ClassLoader = AppInfo::class.java.classLoader

    val actionWindow by lazy { ActionWindow() }

    var currLanguageBundle by mutableStateOf(Texts(emptyMap<String, Any>()))

    lateinit var runtimeProps: RuntimeProps

    /** The toolbars shown in the main pin's bar. */
    val mainToolbars = Toolbars()

    /** The window styles plugins offer; this stand-in draws one plain style for all. */
    val actionWindows = mutableListOf<PluginSpecification.NamedService>()

    fun provideActionWindows(windows: Collection<PluginSpecification.NamedService>) {
        actionWindows.addAll(windows)
    }
}

class Toolbars {
    var toolbars by mutableStateOf(listOf<ActionKeywordToolbar>())
        private set

    fun set(list: List<ActionKeywordToolbar>) {
        toolbars = list
    }
}

class TranslatorEntry(val translator: String = "", var enabled: Boolean = true)

/** The user's settings: read at start from ~/.myflow/runtime-props.yml, written back there when the program ends; composables that read one are drawn again when it is set (a collection, when set to another one). */
class RuntimeProps {
    var exitActionFocusModeKey by mutableStateOf(":q")
    var disabledActionHandlers: MutableSet<String> by mutableStateOf(mutableSetOf(), referentialEqualityPolicy())
    var pinActions: MutableList<String> by mutableStateOf(mutableListOf(), referentialEqualityPolicy())
    var language by mutableStateOf(if (Locale.getDefault().language == "zh") LanguageType.ZH_CN else LanguageType.EN_US)
    var translators: MutableList<TranslatorEntry> by mutableStateOf(mutableListOf(), referentialEqualityPolicy())
    var disabledCallbackExtensions: MutableSet<String> by mutableStateOf(mutableSetOf(), referentialEqualityPolicy())
    var externalPluginPaths: MutableList<String> by mutableStateOf(mutableListOf(), referentialEqualityPolicy())
    var enabledMainToolbar: MutableList<String> by mutableStateOf(mutableListOf("top.myrest.myflow.baseimpl.setting.AppSettingsActionHandler"), referentialEqualityPolicy())
    var mouseLongClickMinDuration by mutableStateOf(1000)
    var httpPort by mutableStateOf(8177)
    var proxy by mutableStateOf("")
    var actionPlaceholderUpdater by mutableStateOf("top.myrest.myflow.builtin")
    var opacity by mutableStateOf(1F)
    var actionWindowInitWidth by mutableStateOf(800)
    var autoUpdate by mutableStateOf(true)
    var runOnBoot by mutableStateOf(false)
    var showOnStartup by mutableStateOf(true)
    var pinActionWindowOnStartupShow by mutableStateOf(false)
    var allowActionTextTypeSpecified by mutableStateOf(false)
    var actionWindowProvider by mutableStateOf("")
    var theme by mutableStateOf("")

    fun save() {
        Jackson.yamlMapper.writeValue(FileUtil.touch(file()), this)
    }

    companion object {
        private fun file() = File(System.getProperty("user.home"), ".myflow/runtime-props.yml")

        fun load(): RuntimeProps {
            Runtime.getRuntime().addShutdownHook(Thread { AppInfo.runtimeProps.save() })
            return if (file().isFile) Jackson.yamlMapper.readValue(file(), RuntimeProps::class.java) else RuntimeProps()
        }
    }
}

/** The app's own words in the current language (stubs/resources/language). */
@Suppress("UNCHECKED_CAST")
class Texts(map: Map<*, *>) {
    private val words = map as Map<String, Any?>
    val shared = Shared(words["shared"] as Map<String, Any?>? ?: emptyMap())
    val wordSep: String by words
    val language: String by words

    class Shared(words: Map<String, Any?>) {
        val show: String by words
        val hide: String by words
        val settings: String by words
        val feedback: String by words
        val exit: String by words
        val placeholder: String by words
        val opacity: String by words
        val width: String by words
        val style: String by words
        val theme: String by words
    }
}
