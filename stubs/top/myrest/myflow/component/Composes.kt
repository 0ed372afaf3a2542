// Stand-in for the outside top.myrest.myflow API (no registry serves it): pins, function pages, and the host's action window state.
package top.myrest.myflow.component

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.Dp
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.plugin.Plugins

/** A plugin's toolbar: drawn in the bar of its pin, or of the main pin when it is a main toolbar. */
interface ActionKeywordToolbar {
    val content: @Composable (ActionKeywordPin, ActionToolbar) -> Unit
}

/** What the bar hands to a toolbar it draws. */
interface ActionToolbar {
    val iconSize: Dp

    @Composable
    fun hoverable(content: @Composable () -> Unit)
}

class ActionKeywordPin(
    val pluginId: String,
    val pinName: String,
    val keyword: String,
    val nameBundleId: String,
    val scene: ActionKeywordScene,
    val actionHandlerName: String,
    val closable: Boolean,
    val selectOnPin: Boolean,
    val logo: String,
    val toolbar: ActionKeywordToolbar?,
    val placeholderBundleId: String?,
) {
    val pinId = "$pluginId.$pinName"

    /** Args that the pin's toolbar has set; they follow the typed ones. */
    val selectedToolbarArgs = mutableStateListOf<ActionParam.Arg>()

    fun toolbarArgs(): List<ActionParam.Arg> = selectedToolbarArgs.toList()
}

interface FuncPageScope {
    val pin: ActionKeywordPin

    fun Modifier.removeStateCacheOnUnpin(): Modifier
}

/** A pinned function page. */
interface FuncPage {
    val pin: ActionKeywordPin

    @Composable
    fun Content()

    /** Called when the page's tab is closed. */
    fun onUnpin()
}

/** Set by the program that runs the host. */
fun interface ComposeApis {
    fun convertFuncPage(pluginId: String, content: ActionKeywordFuncPageContentResult): FuncPage?
}

/** The pins of the action window, their texts and results. */
class ActionWindowProvider {
    class State {
        var isPinned by mutableStateOf(false)
        var notice by mutableStateOf("")

        fun showNotify(message: String = "✓") {
            notice = message
        }
    }

    val state: State? = State()
    val pins = mutableStateListOf(Composes.mainPin)
    val funcPages = mutableStateMapOf<String, FuncPage>()
    var currentPin by mutableStateOf(Composes.mainPin)
    val texts = mutableStateMapOf<String, String>()
    private val results = mutableStateMapOf<String, List<ActionResult>>()

    /** Sets the pin's text; with [emit] the text goes to the dispatcher as if typed. */
    fun setAction(pin: ActionKeywordPin, action: String, emit: Boolean) {
        texts[pin.pinId] = action
        if (emit) Composes.emitActionTextChangedEvent(pin)
    }

    fun updateActionResultList(pin: ActionKeywordPin, results: List<ActionResult>) {
        this.results[pin.pinId] = results
    }

    fun getActionResults(pin: ActionKeywordPin): List<ActionResult> = results[pin.pinId] ?: emptyList()

    fun pinActionKeyword(pin: ActionKeywordPin) {
        if (pins.none { it.pinId == pin.pinId }) pins.add(pin)
        if (pin.selectOnPin) currentPin = pins.first { it.pinId == pin.pinId }
    }

    fun pinActionFuncPage(page: FuncPage) {
        pinActionKeyword(funcPages.getOrPut(page.pin.pinId) { page }.pin)
    }

    fun pinOrOpenExist(pluginId: String, content: ActionKeywordFuncPageContentResult) {
        pins.firstOrNull { it.pinId == "$pluginId.${content.pinName}" }?.let { currentPin = it }
            ?: Composes.apis?.convertFuncPage(pluginId, content)?.let(::pinActionFuncPage)
    }

    fun unpin(pin: ActionKeywordPin) {
        if (currentPin == pin) currentPin = Composes.mainPin
        pins.remove(pin)
        funcPages.remove(pin.pinId)?.onUnpin()
    }
}

object Composes {
    val mainPin = ActionKeywordPin("", "main", "", "", ActionKeywordScene.MAIN, "", false, true, "", null, null)

    var actionWindowProvider: ActionWindowProvider? = ActionWindowProvider()

    var apis: ComposeApis? = null

    private val stateCache = ConcurrentHashMap<String, MutableMap<Int, Any?>>()

    private val events = Executors.newSingleThreadExecutor { Thread(it, "action-events").apply { isDaemon = true } }

    /** Emits [event] off the UI thread, after the ones emitted before it. */
    fun emitInOrder(event: AppEvent) {
        events.execute { EventBus.emit(event) }
    }

    private val textVersions = ConcurrentHashMap<String, Int>()

    /** Sends the pin's text; of the texts typed while a query runs, only the last is sent. */
    fun emitActionTextChangedEvent(pin: ActionKeywordPin) {
        val version = textVersions.merge(pin.pinId, 1, Int::plus)
        events.execute {
            if (textVersions[pin.pinId] == version) EventBus.emit(ActionTextChangedEvent(pin, actionWindowProvider?.texts?.get(pin.pinId) ?: ""))
        }
    }

    /** A blank logo takes the one of the handler's action; a path in the plugin's folder becomes a full path. */
    fun resolveLogo(pluginId: String, handlerName: String?, logo: String): Pair<String, Boolean> {
        val info = Plugins.getInfo(pluginId) ?: return logo to false
        val given = logo.ifBlank { info.specification.actions.firstOrNull { it.handler == handlerName }?.logo ?: "" }
        val file = File(info.path, given)
        val resolved = if (given.isNotBlank() && !File(given).isAbsolute && file.isFile) file.path else given
        return resolved to (resolved != logo)
    }

    /** The image of a file path or of a resource of the app, or null. */
    @Composable
    fun getPainter(logo: String): Painter? = remember(logo) {
        runCatching {
            val file = File(logo)
            (if (file.isFile) file.inputStream() else AppInfo.actionWindowLoader.getResourceAsStream(logo))?.use { BitmapPainter(loadImageBitmap(it)) }
        }.getOrNull()
    }

    private val stateCacheVersions = mutableStateMapOf<String, Int>()

    /** Drops the pin's cached values; its page is then drawn anew, with fresh ones. */
    fun removeStateCache(pinId: String) {
        stateCache.remove(pinId)
        stateCacheVersions[pinId] = (stateCacheVersions[pinId] ?: 0) + 1
    }

    /** Draws [page], anew each time its pin's state cache is removed; the page keeps its scroll. */
    @Composable
    fun FuncPageContent(page: FuncPage) = CompositionLocalProvider(LocalFuncPageScroll provides rememberScrollState()) {
        key(stateCacheVersions[page.pin.pinId]) { page.Content() }
    }

    @Composable
    fun <T> cacheByCurrentLanguage(provider: () -> T): T = remember(AppInfo.runtimeProps.language) { provider() }

    /** Keeps the value of this call site while the page's pin lives, until [removeStateCache]. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun <T> FuncPageScope.remember4FuncPage(init: () -> T): T {
        val key = currentCompositeKeyHash
        return stateCache.getOrPut(pin.pinId) { HashMap() }.getOrPut(key) { init() } as T
    }
}
