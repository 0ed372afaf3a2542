// Stand-in for the outside top.myrest.myflow API (no registry serves it): keywords, handlers, params and results.
package top.myrest.myflow.action

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.getJavaClassName

interface ActionKeywordHandler {
    fun queryAction(param: ActionParam): List<ActionResult>

    /** Whether [lazyQueryAction] adds results after the first ones are shown. */
    val isSupportLazyQuery: Boolean get() = false

    fun lazyQueryAction(param: ActionParam): List<ActionResult> = emptyList()

    /** The function pages this handler offers for pinning. */
    val funcPageResults: List<ActionKeywordFuncPageContentResult>? get() = null

    fun triggerOnHotEvent(type: HotEventType) {}
}

/** A handler whose keyword enters focus mode: it is its own session until the exit key. */
interface ActionFocusedKeywordHandler : ActionKeywordHandler {
    fun queryAction(action: String): List<ActionResult>

    fun exitFocusMode()
}

data class PluginActionKeywordHandler(val pluginId: String, val handler: ActionKeywordHandler)

class ActionParam(
    val scene: ActionKeywordScene,
    val action: String,
    val keyword: String,
    val args: List<Arg>,
    val limit: Int = 10,
) {
    data class Arg(val strValue: String, val type: ArgType)

    enum class ArgType {
        STRING, NUMBER;

        val isString get() = this == STRING
    }

    override fun toString() = "ActionParam(scene=$scene, action=$action, keyword=$keyword, args=$args, limit=$limit)"
}

data class ActionResult(
    val actionId: String,
    val title: String,
    val subtitle: String = "",
    val logo: String = "",
    val score: Int = 0,
    val result: Any? = null,
    val callbacks: List<ActionResultCallback> = listOf(ActionResultCallback()),
    val executedCallback: ((Any?) -> Unit)? = null,
    var pluginId: String = "",
)

class ActionResultCallback(
    val actionMethod: ActionMethod = ActionMethod.COPY_RESULT,
    val result: Any? = null,
    val actionWindowBehavior: ActionWindowBehavior = ActionWindowBehavior.HIDE_IF_POSSIBLE,
    val showNotify: Boolean = false,
    val actionCallback: ((Any?) -> Unit)? = null,
    val sortOrder: SortOrder = SortOrder(0),
) {
    class SortOrder(val order: Int)
}

/** Adds callbacks to the results whose final value it recognises. */
interface ActionResultCallbackExtension {
    fun getCallbacks(result: Any?): List<ActionResultCallback>
}

object ActionCallbackExtensions {
    private val extensions = CopyOnWriteArrayList<Pair<String, ActionResultCallbackExtension>>()

    fun register(pluginId: String, ext: ActionResultCallbackExtension) {
        extensions.add(pluginId to ext)
    }

    fun remove(ext: ActionResultCallbackExtension) {
        extensions.removeIf { it.second == ext }
    }

    fun getExtendedCallbacks(result: Any?): List<ActionResultCallback> = extensions.flatMap { it.second.getCallbacks(result) }
}

/** A function page a result can open: its [content] is drawn with the page's scope. */
data class ActionKeywordFuncPageContentResult(
    val pinName: String,
    val nameBundleId: String,
    val pinnable: Boolean,
    val arg: Any? = null,
    val content: @androidx.compose.runtime.Composable FuncPageScope.() -> Unit,
    var pluginId: String = "",
)

/** The main text field's placeholder: the hints (placeholderBundleId) of the actions of the plugin that runtimeProps names, one after another at each showing of the window. */
class ActionPlaceholderUpdater(val pluginId: String) {
    val hints: List<String>
        get() = Plugins.getInfo(pluginId)?.specification?.actions.orEmpty().mapNotNull { it.placeholderBundleId }.map { LanguageBundle.getBy(pluginId, it) }

    val placeholderValue: String
        get() = hints.let { if (it.isEmpty()) "" else it[shownCount % it.size] }

    companion object {
        var shownCount = 0

        val currentUpdater: ActionPlaceholderUpdater?
            get() = AppInfo.runtimeProps.actionPlaceholderUpdater.takeIf { it.isNotBlank() }?.let { ActionPlaceholderUpdater(it) }

        fun restoreCounts() {
            shownCount = 0
        }
    }
}

/** Its hot event shows the action window, or hides it. */
class ToggleActionWindowVisibleActionHandler : ActionKeywordHandler {
    override fun queryAction(param: ActionParam): List<ActionResult> = emptyList()

    override fun triggerOnHotEvent(type: HotEventType) {
        if (AppInfo.actionWindow.isVisible) AppInfo.actionWindow.hideWindow(ActionWindowHideWay.HOT_EVENT) else AppInfo.actionWindow.showWindow()
    }
}

object Actions {
    class FocusedData(val session: ActionFocusedKeywordHandler, val pluginId: String, val keyword: String, val handlerName: String)

    private val handlers = ConcurrentHashMap<String, CopyOnWriteArrayList<PluginActionKeywordHandler>>()

    private val focused = ConcurrentHashMap<String, FocusedData>()

    fun register(keyword: String, handler: ActionKeywordHandler, pluginId: String) {
        handlers.getOrPut(keyword) { CopyOnWriteArrayList() }.addIfAbsent(PluginActionKeywordHandler(pluginId, handler))
    }

    fun unregister(pluginId: String) {
        handlers.values.forEach { list -> list.removeIf { it.pluginId == pluginId } }
    }

    /** The handlers of a keyword; "*" names the wildcard handlers. */
    fun getHandlers(keyword: String): List<PluginActionKeywordHandler> = handlers[keyword]?.toList() ?: emptyList()

    fun allHandlers(): Collection<PluginActionKeywordHandler> = handlers.values.flatten().distinct()

    /** Keywords of signs only (such as "?" or "="), matched at the end of the text. */
    val specialKeywords: Collection<String>
        get() = handlers.filterValues { it.isNotEmpty() }.keys.filter { k -> k != "*" && k.none { it.isLetterOrDigit() } }

    fun getFocusedData(pinId: String): FocusedData? = focused[pinId]

    fun setFocusedData(pin: ActionKeywordPin, pluginId: String, keyword: String, handler: ActionFocusedKeywordHandler) {
        focused[pin.pinId] = FocusedData(handler, pluginId, keyword, handler.getJavaClassName())
    }

    fun closeFocusedData(pinId: String) {
        focused.remove(pinId)
    }
}
