/*
 * Builds a fresh Compose state holding every pin-able entry from the listed plugins. Each entry is
 * marked enabled when its pin id is in runtimeProps.pinActions. For each action, it adds one pair
 * if the action has a pinName, plus one pair per funcPageResults entry of the action's handler.
 * The list is then wrapped after sorting enabled pairs first. Each call returns a new state, so
 * lists from earlier calls do not update.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import top.myrest.myflow.AppInfo
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

internal object PinPairStateProvider : () -> MutableState<List<PinPair>> {
    override fun invoke(): MutableState<List<PinPair>> {
        val lst = mutableListOf<PinPair>()
        for (p in Plugins.listPluginInfo(true)) {
            for (k in p.specification.actions) {
                val pluginId = p.specification.id
                /* Action 如果有绑定 Pin 键，需要放进列表里控制 */
                if (k.pinName.isNotBlank()) {
                    val name = LanguageBundle.getBy(pluginId, k.nameBundleId)
                    val pinId = k.getPinId(pluginId)
                    lst.add(PinPair(pluginId, name, pinId, AppInfo.runtimeProps.pinActions.contains(pinId)))
                }
                /* FuncPage 处理结果，也需要放进列表里控制 */
                val handler = p.actionHandlerMap[k.handler]
                // An action whose handler is missing from actionHandlerMap adds no func-page
                // entries.
                val funcPageResults = handler?.funcPageResults
                if (funcPageResults != null) {
                    for (f in funcPageResults) {
                        val name = LanguageBundle.getBy(pluginId, f.nameBundleId)
                        // Func-page pin ids join pluginId, a dot and pinName, for example "p.x"
                        // for plugin p and pin x.
                        val pinId = pluginId + "." + f.pinName
                        lst.add(PinPair(pluginId, name, pinId, AppInfo.runtimeProps.pinActions.contains(pinId)))
                    }
                }
            }
        }
        /* 启用排在前面 */
        return mutableStateOf(lst.sortedBy { if (it.enabled) 0 else 1 })
    }
}
