// Stand-in for the outside top.myrest.myflow API (no registry serves it): the language bundles and translators.
package top.myrest.myflow.language

import cn.hutool.core.bean.BeanUtil
import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.Texts
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson

interface Translator {
    fun translate(text: String, from: LanguageType, to: LanguageType): String
}

object LanguageBundle {
    private var shared: Map<*, *> = emptyMap<String, Any>()

    /** Reads the app's own words (language/<lang>.yml) for the current language. */
    fun load() {
        val content = ResourceUtil.readUtf8Str("language/${AppInfo.runtimeProps.language.name.lowercase()}.yml")
        shared = Jackson.yamlMapper.readValue(content, Map::class.java)
        AppInfo.currLanguageBundle = Texts(shared)
    }

    private fun bundle(pluginId: String?): Any? = if (pluginId == null) shared else Plugins.bundles[pluginId]

    /** The word under [key] in the plugin's bundle (null: the app's own), or the key itself. */
    fun getBy(pluginId: String?, key: String): String = bundle(pluginId).let { (if (it is Map<*, *>) it[key] else BeanUtil.getProperty(it, key))?.toString() ?: key }

    /** Dotted ids joined with '+'; "word-sep" stands for the language's word separator. */
    fun getById(pluginId: String?, id: String): String = id.split('+').joinToString("") {
        if (it == "word-sep") AppInfo.currLanguageBundle.wordSep else BeanUtil.getProperty<Any>(bundle(pluginId), it)?.toString() ?: it
    }
}

/** The file <prefix><lang>.<ext> in [dir] for the current language, else for the first other language found. */
fun findAvailableLanguage(dir: String, prefix: String, ext: String): Pair<LanguageType?, String?> {
    val languages = listOf(AppInfo.runtimeProps.language) + LanguageType.availableLanguages.keys
    val type = languages.firstOrNull { File(dir, "$prefix${it.name.lowercase()}.$ext").isFile } ?: return null to null
    return type to FileUtil.readUtf8String(File(dir, "$prefix${type.name.lowercase()}.$ext"))
}

/** A map bundle read in another language than the current one is translated with the first enabled translator. */
@Suppress("UNCHECKED_CAST")
fun translate(bundle: Any?) {
    val map = bundle as? MutableMap<String, Any?> ?: return
    val from = map["languageType"] as? LanguageType ?: return
    val to = AppInfo.runtimeProps.language
    if (from == to) return
    val translator = Plugins.translators.firstOrNull() ?: return
    map.replaceAll { _, v -> if (v is String) translator.translate(v, from, to) else v }
    map["languageType"] = to
}
