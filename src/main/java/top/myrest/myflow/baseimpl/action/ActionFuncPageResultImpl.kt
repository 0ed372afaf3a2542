package top.myrest.myflow.baseimpl.action

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.concurrent.ConcurrentHashMap
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPage
import top.myrest.myflow.enumeration.ActionKeywordScene

/**
 * A pinned function page: the page's content drawn with a FuncPageScopeImpl of its pin, whose pin
 * id is "$pluginId.$pinName". A pinnable page, one the user opens, becomes the current tab; a
 * startup pin, marked not pinnable, does not.
 */
class ActionFuncPageResultImpl(pluginId: String, private val page: ActionKeywordFuncPageContentResult) : FuncPage {

    /**
     * The pin keyword is "*" and the scene is FUNC_PAGE. Whether the pin is pinnable comes from
     * the page.
     */
    override val pin = ActionKeywordPin(
        pluginId, page.pinName, "*", page.nameBundleId, ActionKeywordScene.FUNC_PAGE, "", true, page.pinnable, "", null, null
    )

    @Composable
    override fun Content() {
        // remember keeps one scope across recompositions, so listeners registered through it are
        // not registered again on each pass.
        val scope = remember { FuncPageScopeImpl(pin, page.arg) }
        page.content(scope)
    }

    /**
     * Drops the page's listeners, and its cached state when the page asked for that.
     */
    override fun onUnpin() {
        // The entry is removed in either case. The state cache is dropped only when the flag was
        // true.
        if (removeStats.remove(pin.pinId) == true) {
            Composes.removeStateCache(pin.pinId)
        }
        // All listener maps are keyed by pin id. After this, text typed into the pin no longer
        // reaches the page.
        listOf(textListeners, fileChooserListeners, actionWindowShowListeners).forEach { it.remove(pin.pinId) }
    }

    /**
     * These maps are shared by every page and keyed by pin id.
     */
    companion object {
        val textListeners: MutableMap<String, (ActionParam) -> Unit> = ConcurrentHashMap()
        val removeStats: MutableMap<String, Boolean> = ConcurrentHashMap()
        val fileChooserListeners: MutableMap<String, () -> Unit> = ConcurrentHashMap()
        val actionWindowShowListeners: MutableMap<String, () -> Unit> = ConcurrentHashMap()
    }
}
