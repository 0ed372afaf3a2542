/*
 * Compose UI tests of the built-in settings page, run against the shared app from TestApp. Each
 * test renders the page through Composes.FuncPageContent and then clicks, types or slides on nodes
 * found by their English texts. It checks that AppInfo.runtimeProps, the action window and the
 * plugin registries changed to match. Because the tests share the app's singletons, each one puts
 * back the properties, pins, translators and plugins it changed before it ends. The helpers
 * rebuild the page without its cached state, restore the builtin language bundle and wait for a
 * global re-render event.
 */
package top.myrest.myflow.baseimpl

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JDialog
import javax.swing.JFileChooser
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.RuntimeProps
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.baseimpl.setting.AppSettingsActionHandler
import top.myrest.myflow.baseimpl.setting.ShouldReRenderSettingMenuEvent
import top.myrest.myflow.baseimpl.setting.getFuncContent
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldGloballyReRenderEvent
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.PluginSpecification.ActionKeywordProps
import top.myrest.myflow.plugin.PluginSpecification.NamedService
import top.myrest.myflow.plugin.Plugins

@OptIn(ExperimentalTestApi::class)
class SettingsTest {

    init {
        TestApp.flowApp
    }

    /**
     * A getter, so each use reads AppInfo.runtimeProps again instead of holding one object.
     */
    private val props get() = AppInfo.runtimeProps

    private fun ComposeUiTest.showSettingsPage() {
        // The state cached under the settings pin id is dropped before the content is set, so the
        // page is built afresh rather than reusing a previous test's state.
        Composes.removeStateCache("top.myrest.myflow.builtin.settings")
        setContent { Composes.FuncPageContent(ActionFuncPageResultImpl("top.myrest.myflow.builtin", getFuncContent(""))) }
    }

    private fun rebundleBuiltin() {
        val builtin = Plugins.getInfo("top.myrest.myflow.builtin")!!
        // Reads the builtin bundle again from the builtin plugin's own path and hands it to
        // Plugins.reBundleLanguage. This undoes tests that replaced the bundle or switched the
        // language.
        Plugins.reBundleLanguage(builtin.specification.id, PluginRegistry.bundleLanguage(builtin.specification.id, builtin.path, null, javaClass.classLoader))
    }

    /**
     * Scrolls first, so nodes below the visible part of the page can still be clicked.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    /**
     * Sliders are the nodes with ProgressBarRangeInfo, taken by index in page order. SetProgress
     * passes the raw value, so index 0 gets 0.7 as an opacity and index 1 gets 900 as a width.
     */
    private fun ComposeUiTest.slide(index: Int, value: Float) = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[index]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * The listener is added before the action runs, so a re-render emitted during the action is
     * not missed. The latch waits up to ten seconds, and the assertion fails the test if no
     * ShouldGloballyReRenderEvent came.
     */
    private fun <T> awaitReRender(action: () -> T): T {
        val latch = CountDownLatch(1)
        val listener = EventBus.addSimpleListener(ShouldGloballyReRenderEvent::class.java, 0) { latch.countDown() }
        return action().also { assertTrue(latch.await(10, TimeUnit.SECONDS)); listener.unlisten() }
    }

    @Test
    fun theSettingsPageListsItsKeysAndOpensFromTheToolbar() = runComposeUiTest {
        showSettingsPage()
        onNodeWithText("General").assertExists()
        onNodeWithText("Language").assertExists()
        // Replacing the builtin bundle with one renamed key and emitting the menu event must
        // redraw the General heading as Renamed. rebundleBuiltin then puts the real texts back.
        Plugins.reBundleLanguage("top.myrest.myflow.builtin", mapOf("general-settings" to "Renamed"))
        EventBus.emit(ShouldReRenderSettingMenuEvent())
        onNodeWithText("Renamed").assertExists()
        rebundleBuiltin()
        setContent {
            // The handler's toolbar content is drawn with a minimal ActionToolbar whose hoverable
            // just draws its content, so the Settings icon can be clicked by its content
            // description.
            AppSettingsActionHandler().content(Composes.mainPin, object : ActionToolbar {
                override val iconSize = 20.dp

                @androidx.compose.runtime.Composable
                override fun hoverable(content: @androidx.compose.runtime.Composable () -> Unit) = content()
            })
        }
        onNodeWithContentDescription("Settings").performClick()
        // Clicking the icon is expected to pin the settings page and make it current. It is
        // unpinned again for later tests.
        assertEquals("top.myrest.myflow.builtin.settings", TestApp.provider.currentPin.pinId)
        TestApp.provider.unpin(TestApp.provider.currentPin)
    }

    @Test
    fun checkBoxesInputsAndSlidersSaveAndLastAfterARestart() = runComposeUiTest {
        showSettingsPage()
        // Each click toggles a check box; the expected result is runOnBoot true and showOnStartup
        // false.
        click("Run on boot")
        click("Show the window on startup")
        // The long-click field goes from 1000 to 250 and then to soon. The property is expected to
        // read 1000 afterwards, not 250.
        onNodeWithText("1000").performScrollTo().performTextReplacement("250")
        onNodeWithText("250").performTextReplacement("soon")
        onNodeWithText(":q").performTextReplacement(":x")
        // 80a is not a number, so httpPort is expected to stay 8177.
        onNodeWithText("8177").performTextReplacement("80a")
        // The proxy has no scheme. It is stored as typed, and its port 3128 is expected in the
        // https.proxyPort system property.
        onNodeWithText("http://127.0.0.1:8090").performTextReplacement("127.0.0.1:3128")
        slide(0, 0.7F)
        slide(1, 900F)
        assertTrue(props.runOnBoot)
        assertFalse(props.showOnStartup)
        assertEquals(1000, props.mouseLongClickMinDuration)
        assertEquals(":x", props.exitActionFocusModeKey)
        assertEquals(8177, props.httpPort)
        assertEquals("3128", System.getProperty("https.proxyPort"))
        assertEquals(0.7F, AppInfo.actionWindow.opacity)
        assertEquals(900, AppInfo.actionWindow.width)
        // save followed by RuntimeProps.load reads the values back as a restart would. The five
        // expected values include the proxy and the width the second slider set.
        props.save()
        val restarted = RuntimeProps.load()
        assertEquals(listOf(true, false, ":x", "127.0.0.1:3128", 900), with(restarted) { listOf(runOnBoot, showOnStartup, exitActionFocusModeKey, proxy, actionWindowInitWidth) })
        // Puts back the focus-mode key and the proxy that this test changed.
        props.exitActionFocusModeKey = ":q"
        props.proxy = ""
    }

    @Test
    fun pinsAndMainToolbarsSortEnabledFirstAndShowAtOnce() = runComposeUiTest {
        // A handler with a pin name and a toolbar. Its name is expected twice on the page: index 0
        // is clicked to pin it and index 1 to enable its toolbar.
        val handler = ActionKeywordProps("top.myrest.myflow.baseimpl.TestHandler", pinName = "tt", nameBundleId = "Pinned keyword", toolbar = "top.myrest.myflow.baseimpl.TestToolbar")
        PluginRegistry.register("", PluginSpecification("test.pins", actions = listOf(handler)), null, javaClass.classLoader)
        showSettingsPage()
        onAllNodesWithText("Settings")[1].assertExists()
        onAllNodesWithText("Pinned keyword")[0].performScrollTo().performClick()
        onAllNodesWithText("Settings")[0].performScrollTo().performClick()
        // Pins are recorded in click order, so the plugin pin comes before the settings pin.
        assertEquals(listOf("test.pins.tt", "top.myrest.myflow.builtin.settings"), props.pinActions)
        onAllNodesWithText("Pinned keyword")[1].performScrollTo().performClick()
        // Clicking the second Settings entry turns the AppSettingsActionHandler toolbar off. Only
        // TestToolbar is left, and the main toolbars are expected to follow at once.
        onAllNodesWithText("Settings")[1].performScrollTo().performClick()
        assertEquals(listOf("top.myrest.myflow.baseimpl.TestToolbar"), props.enabledMainToolbar)
        assertTrue(AppInfo.mainToolbars.toolbars.single() is TestToolbar)
        Plugins.removeInfo("test.pins")
        props.pinActions.clear()
        // Restores the default main toolbar list that the clicks above changed.
        props.enabledMainToolbar = mutableListOf("top.myrest.myflow.baseimpl.setting.AppSettingsActionHandler")
    }

    @Test
    fun translatorsSortEnabledFirstAndExtensionsTurnOff() = runComposeUiTest {
        val pkg = "top.myrest.myflow.baseimpl"
        // Two plugins each give one translator, and the second also gives a callback extension.
        PluginRegistry.register("", PluginSpecification("test.a", translator = NamedService("$pkg.TestTranslator", "Translator A")), null, javaClass.classLoader)
        val ext = listOf(NamedService("$pkg.TestExtension", "Extension"))
        PluginRegistry.register("", PluginSpecification("test.b", translator = NamedService("$pkg.OtherTranslator", "Translator B"), actionResultCallbackExtensions = ext), null, javaClass.classLoader)
        showSettingsPage()
        click("Translator A")
        // Clicking Translator A turns it off, and the expected order puts the still-enabled
        // OtherTranslator first.
        assertEquals(listOf("$pkg.OtherTranslator", "$pkg.TestTranslator"), props.translators.map { it.translator })
        assertTrue(props.translators.last().enabled.not())
        // The extension row's text is matched with its trailing " | ". Turning it off records its
        // class in disabledCallbackExtensions and stops its callbacks for "extend me".
        click("Extension | ")
        assertEquals(setOf("$pkg.TestExtension"), props.disabledCallbackExtensions)
        assertTrue(ActionCallbackExtensions.getExtendedCallbacks("extend me").isEmpty())
        // Both plugins were registered under the empty path, and they are uninstalled through that
        // path.
        TestApp.flowApp.uninstallPlugin("", false)
        props.translators.clear()
        props.disabledCallbackExtensions.clear()
    }

    @Test
    fun aChosenPluginShowsAtOnceAndItsRowsCloseOneAfterAnother() = runComposeUiTest {
        val folder = testPluginFolder()
        // Starts with no external paths, so the chosen folder is expected to be the only one
        // afterwards.
        props.externalPluginPaths = mutableListOf()
        showSettingsPage()
        // The open dialog blocks the click below, so a second thread polls the AWT windows for a
        // showing JDialog, sets the spec file on its chooser and approves it.
        thread {
            while (true) {
                val dialog = java.awt.Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } ?: continue
                // The cast expects the dialog's first content component to be the JFileChooser.
                val chooser = dialog.contentPane.getComponent(0) as JFileChooser
                chooser.selectedFile = File(folder, "plugin-spec.yml")
                chooser.approveSelection()
                break
            }
        }
        click("Choose plugin-spec.yml file")
        assertEquals(listOf(folder.path), props.externalPluginPaths)
        assertEquals(PluginState.RUNNING, Plugins.getInfo("test.plugin")!!.state)
        // Once the folder is chosen, its path, the chooser button, the plugin's extension and
        // translator, and two Test keyword entries are all expected on the page.
        listOf(folder.path, "Choose plugin-spec.yml file", "Test extension | ", "Test translator").forEach { onNodeWithText(it).assertExists() }
        onAllNodesWithText("Test keyword").assertCountEquals(2)
        // The first ✕ in the unmerged tree is expected to close the folder's row, uninstall the
        // plugin and empty externalPluginPaths.
        onAllNodesWithText("✕", useUnmergedTree = true)[0].performScrollTo().performClick()
        assertNull(Plugins.getInfo("test.plugin"))
        assertTrue(props.externalPluginPaths.isEmpty())
        onNodeWithText(folder.path).assertDoesNotExist()
        // onNodeWithText needs exactly one match, so each of the two remaining ✕ must be the only
        // one left when it is clicked, which is why the rows must close one after another.
        repeat(2) { onNodeWithText("✕", useUnmergedTree = true).performScrollTo().performClick() }
        onNodeWithText("Choose plugin-spec.yml file").assertExists()
        props.translators.clear()
    }

    @Test
    fun combosApplyThemeStylePlaceholderAndLanguage() = runComposeUiTest {
        val themes = Plugins.getInfo("top.myrest.myflow.builtin")!!.specification.themes
        // Setting the first builtin theme makes the theme combo expected to read Dark.
        props.theme = themes[0].service
        showSettingsPage()
        var background: Any? = null
        // The listener records the background at re-render time; choosing Light is expected to
        // give white.
        val listener = EventBus.addSimpleListener(ShouldGloballyReRenderEvent::class.java, 0) { background = AppInfo.themeColors.background }
        click("Dark ▾")
        click("Light")
        listener.unlisten()
        assertEquals(themes[1].service, props.theme)
        assertEquals(androidx.compose.ui.graphics.Color(0xFFFFFFFF), background)
        // The combo with no choice shows —. Choosing Plain sets actionWindowProvider to the
        // ActionWindow class name and must cause a re-render.
        click("— ▾")
        awaitReRender { click("Plain") }
        assertEquals("top.myrest.myflow.ActionWindow", props.actionWindowProvider)
        click("Type settings to open the settings ▾")
        // The menu item's text lacks the ▾ of the combo label, so an exact match finds only the
        // item.
        onNodeWithText("Type settings to open the settings").performClick()
        assertEquals("top.myrest.myflow.builtin", props.actionPlaceholderUpdater)
        click("English ▾")
        onNodeWithText("English").performClick()
        assertEquals(LanguageType.EN_US, props.language)
        click("English ▾")
        // Choosing 简体中文 must re-render and switch the builtin texts. After the check, the
        // language, LanguageBundle and the builtin bundle are set back to English.
        awaitReRender { onNodeWithText("简体中文").performClick() }
        assertEquals("设置", top.myrest.myflow.language.LanguageBundle.getBy("top.myrest.myflow.builtin", "settings"))
        props.language = LanguageType.EN_US
        top.myrest.myflow.language.LanguageBundle.load()
        rebundleBuiltin()
        props.theme = ""
    }
}
