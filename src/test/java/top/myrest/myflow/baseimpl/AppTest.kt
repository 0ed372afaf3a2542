/*
 * Runs the program in a child JVM and checks, from the lines it prints, how its tray icon and menu
 * drive the windows. Driver.main starts a daemon thread and then the program's main. The thread
 * waits for the tray icon, fires menu items and the icon's own listeners on the event thread, and
 * prints each observation as REPORT key=value. The @BeforeClass method collects the child's output
 * and exit code, and each test reads one reported key.
 */
package top.myrest.myflow.baseimpl

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.sp
import java.awt.EventQueue
import java.awt.MenuItem
import java.awt.SystemTray
import java.awt.event.ActionEvent
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes

/** Runs the program from its main in a JVM of its own and drives it through its tray as a user would. */
class AppTest {

    /** The program's main, with a thread that uses the tray and reports what it sees. */
    object Driver {
        private fun report(key: String, value: Any?) = println("REPORT $key=$value")

        /**
         * Listeners run on the AWT event thread, and the call waits for them. invokeAndWait wraps
         * a listener's exception, so its cause's message is returned, or "done" when the listeners
         * ran without error.
         */
        private fun fire(source: Any, listeners: Array<java.awt.event.ActionListener>) = runCatching {
            EventQueue.invokeAndWait { listeners.forEach { it.actionPerformed(ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")) } }
        }.exceptionOrNull()?.cause?.message ?: "done"

        @JvmStatic
        fun main(args: Array<String>) {
            thread(isDaemon = true) {
                // Polls every 200 ms until the program has added its tray icon, then waits 2 s
                // more before reading it.
                var icon = SystemTray.getSystemTray().trayIcons.firstOrNull()
                while (icon == null) {
                    Thread.sleep(200)
                    icon = SystemTray.getSystemTray().trayIcons.firstOrNull()
                }
                Thread.sleep(2000)
                // Items are used by index: 0 Show/Hide, 1 Settings, 2 Feedback, 3 Exit, the order
                // the first test asserts.
                val items = (0 until icon.popupMenu.itemCount).map { icon.popupMenu.getItem(it) }
                val fire = { item: MenuItem -> fire(item, item.actionListeners) }
                report("tooltip", icon.toolTip)
                report("items", items.joinToString(",") { it.label })
                report("typography", AppInfo.typography.h1.fontSize == 32.sp)
                report("start", AppInfo.actionWindow.isVisible)
                // The window starts visible, so the first Show/Hide hides it and the second shows
                // it. The icon click that follows hides it again.
                fire(items[0])
                report("hide", AppInfo.actionWindow.isVisible)
                fire(items[0])
                report("show", AppInfo.actionWindow.isVisible)
                fire(icon, icon.actionListeners)
                report("click", AppInfo.actionWindow.isVisible)
                fire(items[1])
                report("settings", "${AppInfo.actionWindow.isVisible} ${Composes.actionWindowProvider!!.currentPin.pinId}")
                report("feedback", fire(items[2]))
                // The main window is the single Compose window not titled "Action".
                val main = java.awt.Window.getWindows().filterIsInstance<ComposeWindow>().single { it.title != "Action" }
                // closed is read 500 ms after the close request. The JVM must keep running, since
                // Exit is fired only afterwards.
                EventQueue.invokeAndWait { main.dispatchEvent(WindowEvent(main, WindowEvent.WINDOW_CLOSING)) }
                Thread.sleep(500)
                report("closed", main.isDisplayable)
                // Fired last. The child's exit code afterwards is what the exit test expects to be
                // 0.
                fire(items[3])
            }
            main()
        }
    }

    companion object {
        private val lines = CopyOnWriteArrayList<String>()
        private var exitCode: Int? = null

        /**
         * Takes the first line for the key. A key never reported throws NoSuchElementException and
         * fails that test.
         */
        private fun report(key: String) = lines.first { it.startsWith("REPORT $key=") }.substringAfter("=")

        @BeforeClass
        @JvmStatic
        fun runTheProgram() {
            // The child uses the same java and classpath, a fresh temporary user.home and skiko's
            // software renderer.
            val java = File(System.getProperty("java.home"), "bin/java").path
            val home = Files.createTempDirectory("home")
            val process = ProcessBuilder(java, "-Duser.home=$home", "-Dskiko.renderApi=SOFTWARE", "-cp", System.getProperty("java.class.path"), Driver::class.java.name)
                .redirectErrorStream(true).start()
            // Output is drained on its own thread, so the child never blocks on a full pipe.
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }
            // After 90 s the child is killed, and exitCode stays null, which fails the exit test.
            if (process.waitFor(90, TimeUnit.SECONDS)) exitCode = process.exitValue() else process.destroyForcibly()
        }
    }

    @Test
    fun startShowsTheTrayAndTheThemedActionWindow() {
        assertEquals("RunFlow", report("tooltip"))
        assertEquals("Show/Hide,Settings,Feedback,Exit", report("items"))
        assertEquals("true", report("typography"))
        assertEquals("true", report("start"))
    }

    @Test
    fun showHideTogglesTheActionWindow() {
        assertEquals(listOf("false", "true"), listOf(report("hide"), report("show")))
    }

    @Test
    fun settingsShowsTheWindowWithTheSettingsPage() {
        assertEquals("true top.myrest.myflow.builtin.settings", report("settings"))
    }

    @Test
    fun feedbackHandsTheFeedbackUrlToTheBrowser() {
        // Accepts either that the listeners finished, or that they failed with a message naming
        // BROWSE, as when the platform can't open a browser.
        assertTrue(report("feedback").let { it == "done" || "BROWSE" in it })
    }

    @Test
    fun exitEndsTheProgramWhileClosingTheMainWindowDoesNot() {
        assertEquals("true", report("closed"))
        assertEquals(0, exitCode)
    }

    @Test
    fun aClickOnTheTrayIconTogglesTheActionWindow() {
        assertEquals("false", report("click"))
    }
}
