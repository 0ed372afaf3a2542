/*
 * JUnit tests of plugin loading and registration, run against the one app that TestApp starts.
 * Each test either loads a temporary plugin folder from testPluginFolder through the external
 * plugin paths or registers a specification directly through PluginRegistry.register. It then
 * checks the plugin info, the handlers found by keyword, the callback extensions, the language
 * bundles and the startup pins. All of this state lives in shared singletons such as
 * AppInfo.runtimeProps and Plugins. So each test removes what it registers, and the @After method
 * uninstalls the folder and clears the disabled handlers.
 */
package top.myrest.myflow.baseimpl

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.Actions
import top.myrest.myflow.baseimpl.plugin.PluginConfigInitializer
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.AppStartedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.PluginCycleListener
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.PluginSpecification.ActionKeywordProps
import top.myrest.myflow.plugin.PluginSpecification.NamedService
import top.myrest.myflow.plugin.Plugins

class PluginTest {

    /**
     * Reading TestApp.flowApp starts the shared app on first use, before any test body touches the
     * registries.
     */
    init {
        TestApp.flowApp
    }

    private val pkg = "top.myrest.myflow.baseimpl"

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own fresh temporary
     * folder.
     */
    private val folder = testPluginFolder()

    @After
    fun uninstall() {
        TestApp.flowApp.uninstallPlugin(folder.path, true)
        // Clearing disabledActionHandlers keeps the handler that the first test disables from
        // staying hidden in later tests.
        AppInfo.runtimeProps.disabledActionHandlers.clear()
    }

    private fun register(spec: PluginSpecification, listener: PluginCycleListener? = null) {
        // The path is empty and the class loader is the test's own, so class names in the spec
        // resolve to the fake classes in TestSupport.
        PluginRegistry.register("", spec, listener, javaClass.classLoader)
    }

    @Test
    fun aPluginFolderIsRegisteredWithItsParts() {
        // TestFocusedHandler is disabled before loading, which is why only TestHandler is expected
        // in actionHandlerMap and the chat keyword gets no handler.
        AppInfo.runtimeProps.disabledActionHandlers.add("$pkg.TestFocusedHandler")
        AppInfo.runtimeProps.externalPluginPaths = mutableListOf(folder.path)
        TestApp.flowApp.loadPlugins()
        val info = Plugins.getInfo("test.plugin")!!
        assertEquals(PluginState.RUNNING, info.state)
        assertEquals(setOf("$pkg.TestHandler"), info.actionHandlerMap.keys)
        assertEquals(listOf("test.plugin"), Actions.getHandlers("tt").map { it.pluginId })
        // The spec marks unsupported.Handler as unsupported on all three platforms, so the un
        // keyword is expected to have no handler either.
        assertTrue(Actions.getHandlers("chat").isEmpty() && Actions.getHandlers("un").isEmpty())
        assertTrue(info.toolbarMap.values.single() is TestToolbar)
        // TestExtension gives exactly one callback for the result value "extend me".
        assertEquals(1, ActionCallbackExtensions.getExtendedCallbacks("extend me").size)
        // The theme's relative ./theme.json service is expected to be resolved against the plugin
        // folder to its canonical path.
        assertEquals(File(folder, "theme.json").canonicalPath, info.specification.themes.single().service)
        assertTrue(AppInfo.actionWindows.any { it.service == "test.Window" })
        assertTrue(info.translator is TestTranslator)
        // The spec also names no.such.Encryptor, which cannot be loaded, yet the plugin still runs
        // and keeps the other encryptor.
        assertEquals(setOf("$pkg.TestEncryptor"), info.encryptors.keys)
        assertEquals("Test keyword", LanguageBundle.getBy("test.plugin", "tt-name"))
        // Uninstalling with false must drop the info, the tt handler and the extension callbacks
        // together.
        TestApp.flowApp.uninstallPlugin(folder.path, false)
        assertNull(Plugins.getInfo("test.plugin"))
        assertTrue(Actions.getHandlers("tt").isEmpty() && ActionCallbackExtensions.getExtendedCallbacks("extend me").isEmpty())
    }

    @Test
    fun aFailingClassLeavesNothingHalfRegistered() {
        // The handler class exists but its toolbar class does not, and the second extension names
        // a missing class.
        val handler = ActionKeywordProps("$pkg.TestHandler", listOf("half"), toolbar = "no.such.Toolbar")
        val extensions = listOf(NamedService("$pkg.TestExtension"), NamedService("no.such.Extension"))
        register(PluginSpecification("test.half", actions = listOf(handler), actionResultCallbackExtensions = extensions))
        val info = Plugins.getInfo("test.half")!!
        // The valid TestHandler and TestExtension are expected to be absent too, so each failure
        // leaves nothing of its group registered.
        assertTrue(info.actionHandlerMap.isEmpty() && info.callbackExtensionMap.isEmpty())
        assertTrue(Actions.getHandlers("half").isEmpty() && ActionCallbackExtensions.getExtendedCallbacks("extend me").isEmpty())
        // Specs registered directly are removed by id, because the @After uninstall only covers
        // the folder.
        Plugins.removeInfo("test.half")
    }

    @Test
    fun aCycleListenerCanVetoLoading() {
        val calls = mutableListOf<String>()
        val listener = object : PluginCycleListener {
            // Returning INACTIVATED from beforeLoad stops the load: onPluginRun and afterLoaded
            // are expected never to be called, and veto gets no handler.
            override fun beforeLoad(path: String) = PluginState.INACTIVATED.also { calls.add("before") }
            override fun onPluginRun() { calls.add("run") }
            override fun afterLoaded(path: String) { calls.add("after") }
        }
        register(PluginSpecification("test.veto", actions = listOf(ActionKeywordProps("$pkg.TestHandler", listOf("veto")))), listener)
        assertEquals(PluginState.INACTIVATED, Plugins.getInfo("test.veto")!!.state)
        assertEquals(listOf("before"), calls)
        assertTrue(Actions.getHandlers("veto").isEmpty())
        Plugins.removeInfo("test.veto")
    }

    @Test
    fun languageBundlesAreReadIntoAMapOrTheirClassAndTheBuiltinFallsBack() {
        // A builtin id with a path that holds no language files still gives a map, with the
        // builtin's English texts and its language type.
        val builtin = PluginRegistry.bundleLanguage("top.myrest.myflow.builtin", folder.path + "/none", null, javaClass.classLoader) as Map<*, *>
        assertEquals("Settings", builtin["settings"])
        assertEquals(LanguageType.EN_US, builtin["languageType"])
        // The folder's English bundle is overwritten with a greeting key. It is then read as the
        // TestBundle class, whose greeting takes the value and whose INSTANCE is expected to be
        // the same object.
        File(folder, "language/en_us.yml").writeText("greeting: hello")
        val typed = PluginRegistry.bundleLanguage("test.typed", folder.path, "$pkg.TestBundle", javaClass.classLoader)
        assertEquals("hello", (typed as TestBundle).greeting)
        assertTrue(TestBundle.INSTANCE === typed)
    }

    @Test
    fun startupPinsArePinnedOnce() {
        AppInfo.runtimeProps.externalPluginPaths = mutableListOf(folder.path)
        TestApp.flowApp.loadPlugins()
        // One pin comes from the test plugin and one from the builtin settings. The
        // AppStartedEvent emitted next is expected to open both.
        AppInfo.runtimeProps.pinActions = mutableListOf("test.plugin.tt", "top.myrest.myflow.builtin.settings")
        PluginConfigInitializer.initPluginConfigure()
        EventBus.emit(AppStartedEvent())
        val pins = TestApp.provider.pins.filter { it.pinId in AppInfo.runtimeProps.pinActions }
        // Keywords come in pinActions order: tt for the plugin pin and * for settings. Settings
        // also gets a function page, and the main pin stays current.
        assertEquals(listOf("tt", "*"), pins.map { it.keyword })
        assertTrue(TestApp.provider.funcPages.containsKey("top.myrest.myflow.builtin.settings"))
        assertEquals(Composes.mainPin, TestApp.provider.currentPin)
        pins.forEach(TestApp.provider::unpin)
        // A second AppStartedEvent after unpinning must not pin them again, which is what pinned
        // once means here.
        EventBus.emit(AppStartedEvent())
        assertTrue(TestApp.provider.pins.none { it.pinId in AppInfo.runtimeProps.pinActions })
        AppInfo.runtimeProps.pinActions.clear()
    }
}
