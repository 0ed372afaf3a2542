/*
 * Shared fixtures for the tests. TestApp starts one app for the whole run, and testPluginFolder
 * writes a plugin folder whose classes are the fakes declared here. type, execute and result drive
 * a pin as the window would. The fakes record what they receive, so tests can inspect queries,
 * focused texts and focus exits. type and execute both call TestApp.drain, which emits a marker
 * event through Composes.emitInOrder and waits for its listener before the caller's assertions
 * run.
 */
package top.myrest.myflow.baseimpl

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.data.DataEncryptor
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.language.Translator

/** The program started once for all tests, as main starts it, with settings in a fresh home folder. */
object TestApp {
    /**
     * Lazy, so the first access from any test starts the app. Whatever folder user.home names is
     * deleted recursively before start.
     */
    val flowApp: FlowApp by lazy {
        File(System.getProperty("user.home")).deleteRecursively()
        FlowApp().apply { start() }
    }

    /**
     * Throws if read before the app has set an action window provider.
     */
    val provider get() = Composes.actionWindowProvider!!

    private class Drained(val latch: CountDownLatch) : AppEvent

    init {
        // Each Drained event carries its own latch, and this listener counts it down.
        EventBus.addSimpleListener(Drained::class.java, 0) { it.latch.countDown() }
    }

    /** Waits for the texts and results the window has queued. */
    fun drain() {
        val latch = CountDownLatch(1)
        Composes.emitInOrder(Drained(latch))
        // The ten-second wait ignores its result, so drain returns after the timeout even if the
        // marker never arrived.
        latch.await(10, TimeUnit.SECONDS)
    }
}

/** A plugin folder: its spec, an English bundle and a theme; its classes are the tests' own. */
fun testPluginFolder(): File = Files.createTempDirectory("plugin").toFile().apply {
    val pkg = "top.myrest.myflow.baseimpl"
    // Besides working entries, the spec holds a handler unsupported on every listed platform, an
    // encryptor class that does not exist and a theme given by a relative path.
    File(this, "plugin-spec.yml").writeText(
        """
        id: test.plugin
        actions:
          - {handler: $pkg.TestHandler, userKeywords: ["*", tt], pinName: tt, nameBundleId: tt-name, toolbar: $pkg.TestToolbar}
          - {handler: $pkg.TestFocusedHandler, userKeywords: [chat]}
          - {handler: unsupported.Handler, userKeywords: [un], unsupportedPlatforms: [WINDOWS, MACOS, LINUX]}
        actionResultCallbackExtensions: [{service: $pkg.TestExtension, nameBundleId: ext}]
        actionWindows: [{service: test.Window, nameBundleId: win}]
        translator: {service: $pkg.TestTranslator, nameBundleId: tr}
        dataEncryptors: [$pkg.TestEncryptor, no.such.Encryptor]
        themes: [{service: ./theme.json, nameBundleId: th}]
        """.trimIndent()
    )
    File(this, "language").mkdir()
    // The keys match the spec's nameBundleId values tt-name, tr and ext; win and th have no text
    // here.
    File(this, "language/en_us.yml").writeText("{tt-name: Test keyword, tr: Test translator, ext: Test extension}")
    File(this, "theme.json").writeText("{}")
}

/** Types [text] into the pin as the window does, and gives the results shown. */
fun type(text: String, pin: ActionKeywordPin = Composes.mainPin): List<ActionResult> {
    TestApp.flowApp
    TestApp.drain()
    ActionResultExecutor.lastExecute.set(0)
    // The text is stored for the pin first, as the window's field would hold it, before the change
    // event is emitted. The returned results are whatever the provider holds for the pin right
    // after the emit.
    TestApp.provider.texts[pin.pinId] = text
    EventBus.emit(ActionTextChangedEvent(pin, text))
    return TestApp.provider.getActionResults(pin)
}

fun execute(result: ActionResult, pin: ActionKeywordPin = Composes.mainPin, ignoreNotify: Boolean = false, ignoreWindowBehavior: Boolean = false) {
    // Emits with index 0 and then drains, so the execution's effects are expected to be done when
    // execute returns.
    EventBus.emit(ActionResultShouldExecuteEvent(result, 0, pin, ignoreNotify, ignoreWindowBehavior))
    TestApp.drain()
}

/**
 * The id serves as title and default value, with one callback that is COPY_RESULT unless given;
 * for example, result("a") has id, title and value a.
 */
fun result(id: String, score: Int = 0, value: Any? = id, method: ActionMethod = ActionMethod.COPY_RESULT) =
    ActionResult(id, id, score = score, result = value, callbacks = listOf(ActionResultCallback(method)))

/** Records its queries and answers with [answer]. */
open class TestHandler : ActionKeywordHandler {
    val params = CopyOnWriteArrayList<ActionParam>()
    // By default it answers with one result titled keyword:args; for example, keyword tt with args
    // x and y gives tt:x,y.
    var answer: (ActionParam) -> List<ActionResult> = { listOf(result("${it.keyword}:${it.args.joinToString(",") { a -> a.strValue }}")) }
    var lazyAnswer: List<ActionResult>? = null

    // Lazy queries are on only while lazyAnswer is set, and lazyQueryAction expects it to be set.
    override val isSupportLazyQuery get() = lazyAnswer != null

    override fun lazyQueryAction(param: ActionParam) = lazyAnswer!!

    override fun queryAction(param: ActionParam): List<ActionResult> {
        // Every param is recorded before answering, so tests can count and inspect queries.
        params.add(param)
        return answer(param)
    }
}

class TestFocusedHandler : TestHandler(), ActionFocusedKeywordHandler {
    val texts = CopyOnWriteArrayList<String>()
    var exited = false

    /**
     * Focused texts come through this overload rather than the inherited keyword query. Each one
     * is recorded and answered with a single focused:text result.
     */
    override fun queryAction(action: String): List<ActionResult> {
        texts.add(action)
        return listOf(result("focused:$action"))
    }

    override fun exitFocusMode() {
        exited = true
    }
}

class TestToolbar : ActionKeywordToolbar {
    override val content: @androidx.compose.runtime.Composable (ActionKeywordPin, top.myrest.myflow.component.ActionToolbar) -> Unit = { _, _ -> }
}

class TestExtension : ActionResultCallbackExtension {
    /**
     * Only a result value equal to "extend me" gets a callback; any other value gets none.
     */
    override fun getCallbacks(result: Any?) = if (result == "extend me") listOf(ActionResultCallback(ActionMethod.SET_TO_ACTION_TEXT)) else emptyList()
}

class TestTranslator : Translator {
    /**
     * Prefixes the target language's enum name; for example, to EN_US with hi gives "[EN_US] hi".
     */
    override fun translate(text: String, from: LanguageType, to: LanguageType) = "[$to] $text"
}

class TestEncryptor : DataEncryptor

/** A typed language bundle: the registry points INSTANCE at the one it reads. */
class TestBundle {
    var greeting = ""

    companion object {
        @JvmField
        var INSTANCE: TestBundle? = null
    }
}

/**
 * Delegates to a new TestTranslator, so it translates the same way but has its own class name,
 * which lets a second plugin register it.
 */
class OtherTranslator : Translator by TestTranslator()
