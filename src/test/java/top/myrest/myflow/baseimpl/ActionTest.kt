/*
 * Tests the action pipeline end to end. Handlers registered under the plugin id test.actions
 * receive typed text, and the assertions fix how results are ordered, merged, cancelled and
 * executed, and how callbacks and window behaviours apply. Each test registers its own handlers,
 * which @After unregisters by plugin id. TestApp.flowApp is touched in the constructor before any
 * test runs.
 */
package top.myrest.myflow.baseimpl

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.Actions
import top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.FuncPageScopeImpl
import top.myrest.myflow.baseimpl.setting.getFuncContent
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.ShouldGloballyReRenderEvent
import top.myrest.myflow.event.EventBus

class ActionTest {

    init {
        TestApp.flowApp
    }

    private fun handler(vararg keywords: String) = TestHandler().also { h -> keywords.forEach { Actions.register(it, h, "test.actions") } }

    @After
    fun unregister() = Actions.unregister("test.actions")

    @Test
    fun mainSceneQueriesStartSpecialEndThenWildcardHandlers() {
        val start = handler("cvt")
        val special = handler("?")
        val end = handler("usd")
        val any = handler("*")
        start.answer = { listOf(result("low", 1), result("high", 5), result("dup")) }
        any.answer = { listOf(result("dup"), result("any")) }
        val shown = type("cvt 12 usd?").map { it.actionId }
        // The start handler's results come first, the one given 5 ahead of the one given 1. The
        // wildcard's duplicate "dup" shows once. The "?" handler's result follows, then the
        // wildcard's own result.
        assertEquals(listOf("high", "low", "dup", "?:cvt,12,usd", "any"), shown)
        // The start handler gets the words after its keyword, "12" and "usd?", and "12" is typed
        // as a number.
        assertEquals(listOf("12", "usd?"), start.params.single().args.map { it.strValue })
        assertFalse(start.params.single().args.first().type.isString)
        assertEquals("*", any.params.single().keyword)
        // The end handler isn't queried for "usd?". In "12 usd" it is queried, with "12" as its
        // only arg.
        assertTrue(end.params.isEmpty())
        assertEquals("usd:12", type("12 usd").first().actionId)
        assertEquals(listOf("12"), end.params.last().args.map { it.strValue })
    }

    @Test
    fun aHandlerRunsOnceAndANumberIsNoKeyword() {
        // A handler under both tt and * is queried once, as tt, though tt appears twice. Text that
        // is only a number goes to the wildcard.
        val both = handler("tt", "*")
        type("tt x tt")
        assertEquals(listOf("tt"), both.params.map { it.keyword })
        type("5")
        assertEquals("*", both.params.last().keyword)
    }

    @Test
    fun lazyResultsFollowTheShownOnesAndAFailingHandlerIsSkipped() {
        val lazy = handler("lz")
        lazy.lazyAnswer = listOf(result("later"))
        // The second lz handler fails and adds nothing. The first handler's shown result comes
        // first, and its lazy result comes after it.
        handler("lz").answer = { error("broken") }
        assertEquals(listOf("lz:", "later"), type("lz").map { it.actionId })
    }

    @Test
    fun aCancelledQueryShowsNothing() {
        // Setting cancelTask in reorder marks the query cancelled after its results are gathered,
        // so the list shown before must stay as it was.
        val cancelling = object : ActionHandlerDispatcher() {
            override fun List<ActionResult>.reorder() = also { cancelTask.set(true) }
        }
        handler("cc")
        TestApp.provider.updateActionResultList(Composes.mainPin, listOf(result("before")))
        cancelling.onEvent(EventExtraDetail(), ActionTextChangedEvent(Composes.mainPin, "cc"))
        assertEquals(listOf("before"), TestApp.provider.getActionResults(Composes.mainPin).map { it.actionId })
    }

    @Test
    fun focusModeTakesTheTextUntilTheExitKey() {
        val focused = TestFocusedHandler().also { Actions.register("chat", it, "test.actions") }
        // Typing the keyword enters focus mode and shows no results. Later text goes to the
        // focused handler alone. The exit key leaves focus mode, clears the text and drops the
        // focused data.
        assertTrue(type("chat").isEmpty())
        assertEquals("focused:hi", type("hi").single().actionId)
        type(AppInfo.runtimeProps.exitActionFocusModeKey)
        assertTrue(focused.exited)
        assertEquals("", TestApp.provider.texts[Composes.mainPin.pinId])
        assertEquals(listOf("hi"), focused.texts)
        assertEquals(null, Actions.getFocusedData(Composes.mainPin.pinId))
    }

    @Test
    fun aPinnedKeywordGoesToItsHandlerOnly() {
        val pinned = TestHandler()
        val other = handler("*")
        // The pinned-keyword pin names its handler class, which is found through a
        // ParsedPluginInfo put for test.actions. It gets every word as an arg under keyword *, and
        // the wildcard handler is never queried.
        top.myrest.myflow.plugin.Plugins.putInfo(
            top.myrest.myflow.plugin.ParsedPluginInfo(
                "", top.myrest.myflow.plugin.PluginSpecification("test.actions"), top.myrest.myflow.enumeration.PluginState.RUNNING, null,
                actionHandlerMap = mapOf("pinned.Handler" to pinned),
            )
        )
        val pin = ActionKeywordPin("test.actions", "p", "k", "", ActionKeywordScene.PINNED_KEYWORD, "pinned.Handler", true, false, "", null, null)
        assertEquals(listOf("*:a,b"), type("a b", pin).map { it.actionId })
        assertTrue(other.params.isEmpty())
        // Removed by hand, since @After unregisters actions but not plugin info.
        top.myrest.myflow.plugin.Plugins.removeInfo("test.actions")
    }

    @Test
    fun aFunctionPageGetsTheTextItListensFor() {
        val page = ActionFuncPageResultImpl("test.actions", getFuncContent(""))
        val heard = mutableListOf<ActionParam>()
        // A listener set through onActionTextChanged on the page's scope hears the split words.
        // After onUnpin drops it, further text reaches nothing.
        with(FuncPageScopeImpl(page.pin, null)) { androidx.compose.ui.Modifier.onActionTextChanged { heard.add(it) } }
        type("find me", page.pin)
        assertEquals(listOf("find", "me"), heard.single().args.map { it.strValue })
        page.onUnpin()
        type("again", page.pin)
        assertEquals(1, heard.size)
    }

    @Test
    fun eachActionMethodDoesItsWork() {
        val file = Files.createTempFile("copy", ".txt").toFile()
        // The first two results use result()'s default method, putting a String on the clipboard
        // as text and a file list as files. COMMANDLINE runs the list as a command, EMIT_EVENT
        // posts the value on EventBus, and SET_TO_ACTION_TEXT puts it into the action text.
        execute(result("text", value = "copied"))
        assertEquals("copied", Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
        execute(result("files", value = listOf(file)))
        assertEquals(listOf(file), Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.javaFileListFlavor))
        val made = File(file.parent, "made-${System.nanoTime()}")
        // Needs a touch command on the PATH.
        execute(result("cmd", value = listOf("touch", made.path), method = ActionMethod.COMMANDLINE))
        assertTrue(made.exists())
        val events = mutableListOf<ShouldGloballyReRenderEvent>()
        // Removed right after the emit, so only the one emitted event is counted.
        val listener = EventBus.addSimpleListener(ShouldGloballyReRenderEvent::class.java, 0) { events.add(it) }
        val event = ShouldGloballyReRenderEvent()
        execute(result("emit", value = event, method = ActionMethod.EMIT_EVENT))
        listener.unlisten()
        assertEquals(listOf(event), events)
        execute(result("set", value = "typed", method = ActionMethod.SET_TO_ACTION_TEXT))
        assertEquals("typed", TestApp.provider.texts[Composes.mainPin.pinId])
    }

    @Test
    fun theSettingsKeywordOpensTheSettingsPage() {
        // The builtin settings result opens the settings function page as the current pin. The
        // page is then unpinned, since every test shares the provider.
        val settings = type("settings").single()
        execute(settings)
        assertEquals("top.myrest.myflow.builtin.settings", TestApp.provider.currentPin.pinId)
        assertEquals(ActionKeywordScene.FUNC_PAGE, TestApp.provider.currentPin.scene)
        TestApp.provider.unpin(TestApp.provider.currentPin)
    }

    @Test
    fun aCustomCallbackRunsFirstThenTheExecutedCallbackAndTheNotice() {
        val seen = mutableListOf<Any?>()
        // The custom callback runs with its own value "own" rather than the result's "final", and
        // executedCallback gets that same value.
        val callback = ActionResultCallback(ActionMethod.SET_TO_ACTION_TEXT, "own", ActionWindowBehavior.REFRESH_LIST, true, { seen.add("custom $it") })
        TestApp.provider.state!!.notice = ""
        // With ignoreNotify the notice stays empty. Without it, below, the notice is a check mark.
        execute(ActionResult("c", "c", result = "final", callbacks = listOf(callback), executedCallback = { seen.add("done $it") }), ignoreNotify = true)
        assertEquals(listOf("custom own", "done own"), seen)
        assertEquals("", TestApp.provider.state!!.notice)
        execute(ActionResult("c", "c", callbacks = listOf(callback)))
        assertEquals("✓", TestApp.provider.state!!.notice)
    }

    @Test
    fun windowBehavioursHideUnlessPinnedAndCanBeIgnored() {
        val state = TestApp.provider.state!!
        AppInfo.actionWindow.showWindow()
        state.isPinned = true
        TestApp.provider.texts[Composes.mainPin.pinId] = "text"
        // ignoreWindowBehavior leaves the text in place. A pinned window stays visible but has its
        // text cleared, and FORCE_HIDE hides even a pinned window. Once unpinned, an ordinary
        // result hides the window.
        execute(result("keep"), ignoreWindowBehavior = true)
        assertEquals("text", TestApp.provider.texts[Composes.mainPin.pinId])
        execute(result("pinned"))
        assertTrue(AppInfo.actionWindow.isVisible)
        assertEquals("", TestApp.provider.texts[Composes.mainPin.pinId])
        execute(ActionResult("force", "force", result = "x", callbacks = listOf(ActionResultCallback(actionWindowBehavior = ActionWindowBehavior.FORCE_HIDE))))
        assertFalse(AppInfo.actionWindow.isVisible)
        state.isPinned = false
        AppInfo.actionWindow.showWindow()
        execute(result("hide"))
        assertFalse(AppInfo.actionWindow.isVisible)
    }
}
