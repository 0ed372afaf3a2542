// Stand-in for the host's action window (the outside top.myrest.myflow API, which no registry serves): a plain window with
// a tab per pin, the current pin's text field, and its results or its function page.
package top.myrest.myflow

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.EventQueue
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter
import kotlinx.coroutines.delay
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.ActionWindowProvider
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldGloballyReRenderEvent
import top.myrest.myflow.language.LanguageBundle

/** The window is shown, hidden and sized through its AWT frame: the hidden main window that composes it is not redrawn. */
class ActionWindow {
    private var frame: ComposeWindow? = null
    var background: java.awt.Color = java.awt.Color.DARK_GRAY
    var isVisible = AppInfo.runtimeProps.showOnStartup
        private set
    var opacity = AppInfo.runtimeProps.opacity
        set(value) {
            field = value
            onFrame { runCatching { it.opacity = value } }
        }
    var width = AppInfo.runtimeProps.actionWindowInitWidth
        set(value) {
            field = value
            onFrame { it.setSize(value, it.height) }
        }
    private var renderKey by mutableStateOf(0)

    init {
        Composes.actionWindowProvider?.state?.isPinned = AppInfo.runtimeProps.showOnStartup && AppInfo.runtimeProps.pinActionWindowOnStartupShow
        EventBus.addSimpleListener(ShouldGloballyReRenderEvent::class.java, 0) { renderKey++ }
    }

    private fun onFrame(action: (ComposeWindow) -> Unit) = EventQueue.invokeLater { frame?.let(action) }

    fun showWindow() {
        ActionPlaceholderUpdater.shownCount++
        isVisible = true
        onFrame { it.isVisible = true; it.toFront() }
    }

    fun hideWindow(way: ActionWindowHideWay) {
        isVisible = false
        onFrame { it.isVisible = false }
    }

    /** The file the user picks, when [filter] (folder, name) accepts it. */
    fun showFileChooser(filter: (File, String) -> Boolean): List<File> {
        val chooser = JFileChooser()
        chooser.fileFilter = object : FileFilter() {
            override fun accept(f: File) = f.isDirectory || filter(f.parentFile, f.name)

            override fun getDescription() = ""
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) listOf(chooser.selectedFile).filter { filter(it.parentFile, it.name) } else emptyList()
    }

    @Composable
    fun Content(icon: Painter) {
        val provider = Composes.actionWindowProvider ?: return
        Window({ hideWindow(ActionWindowHideWay.HOT_EVENT) }, rememberWindowState(width = width.dp, height = 520.dp), isVisible, "Action", icon, undecorated = true) {
            window.background = background
            if (frame != window) {
                frame = window
                opacity = opacity
            }
            // The theme is read again here: the hidden main window, whose content hands it over, is not redrawn.
            MaterialTheme(AppInfo.themeColors, AppInfo.typography) {
                key(renderKey) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
                        Column {
                            Bar(provider)
                            key(provider.currentPin.pinId) { Page(provider, provider.currentPin) }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Bar(provider: ActionWindowProvider) = Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        val colors = MaterialTheme.colors
        provider.pins.forEach { pin ->
            val name = if (pin.scene == ActionKeywordScene.MAIN) "Main" else LanguageBundle.getBy(pin.pluginId, pin.nameBundleId)
            Text(name, Modifier.background(if (pin == provider.currentPin) colors.secondaryVariant else Color.Transparent).clickable { provider.currentPin = pin }.padding(6.dp), colors.onPrimary)
            if (pin.closable) Text("✕", Modifier.clickable { provider.unpin(pin) }.padding(4.dp), colors.onPrimary)
        }
        Spacer(Modifier.weight(1F))
        val pin = provider.currentPin
        (if (pin.scene == ActionKeywordScene.MAIN) AppInfo.mainToolbars.toolbars else listOfNotNull(pin.toolbar)).forEach { it.content(pin, BarToolbar) }
        val windowState = provider.state ?: return@Row
        Text(if (windowState.isPinned) "Pinned" else "Pin", Modifier.clickable { windowState.isPinned = !windowState.isPinned }.padding(6.dp), colors.onPrimary)
    }

    private object BarToolbar : ActionToolbar {
        override val iconSize = 20.dp

        @Composable
        override fun hoverable(content: @Composable () -> Unit) = Box(Modifier.padding(horizontal = 4.dp)) { content() }
    }

    @Composable
    private fun Page(provider: ActionWindowProvider, pin: ActionKeywordPin) = Column {
        val results = provider.getActionResults(pin)
        var selected by remember(results) { mutableStateOf(0) }
        // The field keeps its first key handler, so the handler reads the results anew.
        val execute = { idx: Int -> provider.getActionResults(pin).getOrNull(idx)?.let { Composes.emitInOrder(ActionResultShouldExecuteEvent(it, 0, pin)) } }
        val focus = remember { FocusRequester() }
        val placeholder = if (pin.scene == ActionKeywordScene.MAIN) ActionPlaceholderUpdater.currentUpdater?.placeholderValue else pin.placeholderBundleId?.let { LanguageBundle.getBy(pin.pluginId, it) }
        TextField(provider.texts[pin.pinId] ?: "", { provider.setAction(pin, it, true) }, Modifier.fillMaxWidth().padding(horizontal = 6.dp).focusRequester(focus).onPreviewKeyEvent {
            if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (it.key) {
                Key.Enter -> execute(selected)
                Key.DirectionDown -> selected = minOf(selected + 1, provider.getActionResults(pin).size - 1)
                Key.DirectionUp -> selected = maxOf(selected - 1, 0)
                else -> return@onPreviewKeyEvent false
            }
            true
        }, singleLine = true, placeholder = { Text(placeholder ?: "") })
        LaunchedEffect(pin) { runCatching { focus.requestFocus() } }
        val windowState = provider.state
        if (windowState != null && windowState.notice.isNotEmpty()) {
            Text(windowState.notice, Modifier.padding(6.dp), MaterialTheme.colors.onPrimary)
            LaunchedEffect(windowState.notice) { delay(2000); windowState.notice = "" }
        }
        val page = provider.funcPages[pin.pinId]
        if (page != null) {
            Box(Modifier.fillMaxSize().clipToBounds()) { Composes.FuncPageContent(page) }
            return@Column
        }
        LazyColumn {
            itemsIndexed(results) { idx, result ->
                Row(Modifier.fillMaxWidth().background(if (idx == selected) MaterialTheme.colors.secondaryVariant else Color.Transparent).clickable { execute(idx) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Composes.getPainter(result.logo)?.let { Image(it, null, Modifier.size(24.dp).padding(end = 6.dp)) }
                    Column {
                        Text(result.title, color = MaterialTheme.colors.onPrimary)
                        if (result.subtitle.isNotEmpty()) Text(result.subtitle, color = MaterialTheme.colors.onPrimary, style = MaterialTheme.typography.caption)
                    }
                }
            }
        }
    }
}
