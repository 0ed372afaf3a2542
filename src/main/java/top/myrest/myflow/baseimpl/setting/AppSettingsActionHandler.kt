package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.language.LanguageBundle

/**
 * The builtin plugin's settings action: its keyword's result, its hot event and its toolbar icon
 * open the settings page, which can also be pinned at startup.
 */
class AppSettingsActionHandler : ActionKeywordHandler, ActionKeywordToolbar {

    override val content = appSettingsToolbarContent

    /**
     * One page with an empty arg, which is the page a startup pin opens.
     */
    override val funcPageResults: List<ActionKeywordFuncPageContentResult>
        get() = listOf(getFuncContent(""))

    override fun queryAction(param: ActionParam): List<ActionResult> {
        val title = LanguageBundle.getBy("top.myrest.myflow.builtin", "settings")
        val callback = ActionResultCallback(ActionMethod.GOTO_FUNC_PAGE)
        // The result id equals the page's pin id. The GOTO_FUNC_PAGE callback opens that page.
        return listOf(ActionResult("top.myrest.myflow.builtin.settings", title, logo = "logo.png", result = getFuncContent(""), callbacks = listOf(callback)))
    }

    override fun triggerOnHotEvent(type: HotEventType) {
        // Until an action window provider exists, the hot event does nothing.
        Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", getFuncContent(""))
    }
}

/**
 * The settings page, as a function page content result.
 */
fun getFuncContent(arg: Any?) = ActionKeywordFuncPageContentResult(
    "settings", "settings", true, arg, appSettingsFuncPageContent
)
