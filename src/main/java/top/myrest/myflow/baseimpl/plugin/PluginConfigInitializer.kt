/*
 * Restores pinned plugin actions in the action window once the app has started.
 * initPluginConfigure registers an AppStartedEvent listener that runs configActions and then
 * removes that event. configActions walks each listed plugin's actions and pins every keyword
 * whose pin id appears in runtimeProps.pinActions. It also collects the handlers' pinned function
 * pages and pins them only after all plugins have been scanned.
 */
package top.myrest.myflow.baseimpl.plugin

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.event.AppStartedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins

object PluginConfigInitializer {
    private val log: Logger = LoggerFactory.getLogger(PluginConfigInitializer::class.java)

    fun initPluginConfigure() {
        EventBus.addSimpleListener(AppStartedEvent::class.java, Int.MAX_VALUE) {
            configActions()
            EventBus.removeEvent(AppStartedEvent::class.java)
        }
    }

    internal fun configActions() {
        val funcPages = mutableListOf<ActionFuncPageResultImpl>()
        Plugins.listPluginInfo(true).forEach { info ->
            info.specification.actions.forEach {
                if (AppInfo.runtimeProps.disabledActionHandlers.contains(it.handler)) {
                    // This skips only the current action; the remaining actions of the same plugin
                    // are still processed.
                    return@forEach
                }
                if (AppInfo.runtimeProps.pinActions.contains(it.getPinId(info.specification.id))) {
                    pinKeyword(info.specification.id, it)
                }
                val handler = info.actionHandlerMap[it.handler]
                // A handler name missing from actionHandlerMap yields no pages rather than
                // failing.
                val funcPageResults = handler?.funcPageResults ?: emptyList()
                funcPageResults.forEach { page ->
                    val pinId = "${info.specification.id}.${page.pinName}"
                    // Page pin ids join the plugin id and page pinName with a dot; for example,
                    // plugin "p" and page "calc" give "p.calc".
                    if (AppInfo.runtimeProps.pinActions.contains(pinId)) {
                        funcPages.add(ActionFuncPageResultImpl(info.specification.id, page.copy(pinnable = false)))
                    }
                }
            }
        }
        funcPages.forEach {
            // When no actionWindowProvider is set, the collected pages are silently dropped.
            Composes.actionWindowProvider?.pinActionFuncPage(
                it
            )
        }
    }

    private fun pinKeyword(pluginId: String, action: PluginSpecification.ActionKeywordProps) {
        // This prefers the first keyword that is not the wildcard; for example, ["*", "calc"]
        // gives "calc", while an empty list or ["*"] gives "*".
        val keyword = action.userKeywords.firstOrNull { it != "*" } ?: "*"
        Composes.actionWindowProvider?.pinActionKeyword(
            ActionKeywordPin(
                pluginId,
                action.pinName,
                keyword,
                action.nameBundleId,
                ActionKeywordScene.PINNED_KEYWORD,
                action.handler,
                true,
                false,
                action.logo,
                Plugins.getInfo(pluginId)?.toolbarMap?.get(
                    action.toolbar
                ),
                action.placeholderBundleId
            )
        )
    }

}
