package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TranslatorEntry
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.PluginSpecification.NamedService
import top.myrest.myflow.plugin.Plugins

/**
 * Builds one ToolbarPair per action toolbar across the running plugins, in the saved main toolbar
 * order.
 */
internal class PinKeywordAndMainToolbarSettingMainToolbars : () -> MutableState<List<ToolbarPair>> {
    override fun invoke(): MutableState<List<ToolbarPair>> {
        val lst = mutableListOf<ToolbarPair>()
        for (p in Plugins.listPluginInfo(true)) {
            // Actions with no toolbar are not listed.
            for (k in p.specification.actions.filter { it.toolbar.isNotEmpty() }) {
                val name = LanguageBundle.getBy(p.specification.id, k.nameBundleId)
                // A pair is enabled when its toolbar is in enabledMainToolbar. Its handler is null
                // when the plugin has none for that toolbar.
                lst.add(ToolbarPair(k.toolbar, name, AppInfo.runtimeProps.enabledMainToolbar.contains(k.toolbar), p.toolbarMap[k.toolbar]))
            }
        }
        // Each call returns a new state object, so callers never share one list state.
        return mutableStateOf(lst.sortedWith(ToolbarPairMainOrderComparator()))
    }
}

/**
 * Enabled translators first; sortedWith keeps the order within each group.
 */
internal class TranslatorPrioritySettingSortedBy : Comparator<Pair<String, TranslatorEntry>> by compareBy({ !it.second.enabled })

/**
 * previewText is the plugin's first hint, and updater holds the plugin id.
 */
internal class Placeholder(val previewText: String, val updater: String)

/**
 * The running plugins whose actions have placeholder hints, each shown by its first hint.
 */
internal class PlaceholderSettingPlaceholders : () -> List<Placeholder> {
    // Plugins with no hints are dropped.
    override fun invoke(): List<Placeholder> = Plugins.listPluginInfo(true).map { ActionPlaceholderUpdater(it.specification.id) }
        .mapNotNull { updater -> updater.hints.firstOrNull()?.let { Placeholder(it, updater.pluginId) } }
}

/**
 * The action window styles the running plugins offer, named in the current language.
 */
internal class StyleSettingStyles : () -> List<NamedService> {
    override fun invoke() = namedServices { it.actionWindows }
}

/**
 * The themes the running plugins offer, named in the current language.
 */
internal class ThemeSettingThemes : () -> List<NamedService> {
    override fun invoke() = namedServices { it.themes }
}

/**
 * The service is kept as it is. Only the name is looked up in that plugin's language bundle.
 */
private fun namedServices(select: (PluginSpecification) -> Collection<NamedService>) = Plugins.listPluginInfo(true).flatMap { p ->
    select(p.specification).map { NamedService(it.service, LanguageBundle.getBy(p.specification.id, it.nameBundleId)) }
}
