/*
 * Reacts to an ActionResultShouldExecuteEvent by picking the callback at callbackIdx from the
 * event's result, applying a window behavior, then carrying out the callback's ActionMethod on the
 * content. The content is the callback's own result, or ActionUtilities.finalResult when that is
 * null. Window behavior is applied before the callback runs, so the list is cleared or the window
 * hidden before any side effect happens. The callback and then the result's executedCallback run
 * under the owning plugin's loader. The notification comes last unless the event suppresses it.
 */
package top.myrest.myflow.baseimpl.action

import cn.hutool.core.swing.DesktopUtil

import com.profesorfalken.jpowershell.PowerShell

import java.awt.Image
import java.io.File
import java.net.URI
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.baseimpl.util.ActionUtilities
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.FileUtils
import top.myrest.myflow.util.Runtimes

/**
 * 监听 ActionResultShouldExecuteEvent, 执行结果的回调并处理窗口行为
 */
internal open class ActionResultExecutor : BaseEventListener<ActionResultShouldExecuteEvent>(ActionResultShouldExecuteEvent::class.java) {

    /**
     * Reads the companion's counter, so every instance and subclass share one value.
     */
    protected val lastExecute: AtomicLong
        get() = Companion.lastExecute

    private fun execute(event: ActionResultShouldExecuteEvent) {
        // 获取执行结果
        val callback = event.result.callbacks.getOrNull(event.callbackIdx) ?: return
        val content = callback.result
                ?: ActionUtilities.finalResult(event.result)

        // A function-page jump only empties the list and pins the converted page when conversion
        // succeeds. It skips the callback's own window behavior, the callbacks and the
        // notification.
        if (callback.actionMethod == ActionMethod.GOTO_FUNC_PAGE && content is ActionKeywordFuncPageContentResult) {
            handleWindowBehavior(event, ActionWindowBehavior.EMPTY_LIST)
            val funcPage = Composes.apis?.convertFuncPage(event.result.pluginId, content)
            if (funcPage != null) {
                Composes.actionWindowProvider?.pinActionFuncPage(funcPage)
            }
            return
        }

        // 执行前处理
        handleWindowBehavior(event, callback.actionWindowBehavior)

        // 执行回调
        Plugins.runWithLoader(Plugins.getInfo(event.result.pluginId)) {
            executeCallback(event, callback, content)
            event.result.executedCallback?.invoke(content)
        }

        // 执行后处理
        if (event.ignoreNotify) {
            return
        }
        if (callback.showNotify) {
            Composes.actionWindowProvider?.state?.showNotify()
        }
    }

    private fun executeCallback(event: ActionResultShouldExecuteEvent, callback: ActionResultCallback, content: Any?) {
        // A custom callback is called even with null content, and the built-in methods below are
        // then skipped.
        if (callback.actionCallback != null) { // 自定义回调优先级最高
            callback.actionCallback!!(content)
            return
        }
        if (content == null) {
            return // 内容为null, 直接返回
        }

        if (callback.actionMethod == ActionMethod.COPY_RESULT) {
            // 图片 | 单文件 | 多文件 | 其它
            if (content is Image) {
                Clipboards.setImage(content)
            } else if (FileUtils.existsFile(content)) {
                Clipboards.setFile(content as File)
            } else if (content is List<*> && content.all { FileUtils.existsFile(it) }) {
                Clipboards.setFileList(content)
            } else {
                Clipboards.setText(content.toString())
            }
            return
        }
        if (callback.actionMethod == ActionMethod.OPEN_FILE) {
            // Non-File content is treated as a path string, and a path that does not exist is
            // ignored.
            val file = if (content is File) content else File(content.toString())
            if (FileUtils.existsFile(file)) {
                DesktopUtil.open(file)
            }
            return
        }
        if (callback.actionMethod == ActionMethod.OPEN_URL) {
            // A URL is converted to a URI, and any other value is browsed by its string form.
            if (content is URL) {
                DesktopUtil.browse(content.toURI())
            } else if (content is URI) {
                DesktopUtil.browse(content)
            } else {
                DesktopUtil.browse(content.toString())
            }
            return
        }
        if (callback.actionMethod == ActionMethod.COMMANDLINE) {
            Runtimes.execute(content) // 单命令 | 命令组
            return
        }
        if (callback.actionMethod == ActionMethod.EMIT_EVENT) {
            // Content that is not an AppEvent is ignored.
            if (content is AppEvent) {
                EventBus.emit(content)
            }
            return
        }

        if (callback.actionMethod == ActionMethod.PYTHON_SCRIPT) {
            exePython(content)
            return
        }
        if (callback.actionMethod == ActionMethod.POWERSHELL_SCRIPT) {
            // The script runs as a background task, and use closes the PowerShell session once the
            // script finishes.
            AsyncTasks.execute {
                PowerShell.openSession().use { it.executeScript(content.toString()) }
            }
            return
        }
        if (callback.actionMethod == ActionMethod.POWERSHELL_SINGLE_COMMAND) {
            AsyncTasks.execute { PowerShell.executeSingleCommand(content.toString()) }
        }

        if (callback.actionMethod == ActionMethod.SET_TO_ACTION_TEXT) {
            // set content toString into action text
            Composes.actionWindowProvider?.setAction(event.pin ?: Composes.mainPin, content.toString(), true)
            return
        }
    }

    /**
     * Prefixes the py launcher: a collection [a, b] becomes ["py", a, b], while any other value
     * becomes the single string "py value". Returns what Runtimes.execute yields.
     */
    protected fun exePython(pyCmd: Any): String {
        val cmd = if (pyCmd is Collection<*>) {
            val cmdList = mutableListOf<Any?>("py")
            cmdList.addAll(pyCmd)
            cmdList
        } else {
            "py $pyCmd"
        }
        return Runtimes.execute(cmd)
    }

    private fun handleWindowBehavior(event: ActionResultShouldExecuteEvent, behavior: ActionWindowBehavior) {
        // When this flag is set, every behavior is skipped, including the nested calls below.
        if (event.ignoreWindowBehavior) {
            return
        }
        when (behavior) {
            ActionWindowBehavior.EMPTY_LIST -> {
                Composes.actionWindowProvider?.setAction(event.pin ?: Composes.mainPin, "", true)
            }

            ActionWindowBehavior.REFRESH_LIST -> {
                Composes.emitActionTextChangedEvent(event.pin ?: Composes.mainPin)
            }

            ActionWindowBehavior.FORCE_HIDE -> {
                // Reuses HIDE_IF_POSSIBLE to clear the list, then hides the window even when it is
                // pinned.
                handleWindowBehavior(event, ActionWindowBehavior.HIDE_IF_POSSIBLE)
                AppInfo.actionWindow.hideWindow(ActionWindowHideWay.ACTION_EXECUTION)
            }

            ActionWindowBehavior.HIDE_IF_POSSIBLE -> {
                handleWindowBehavior(event, ActionWindowBehavior.EMPTY_LIST)
                // A missing provider or state counts as unpinned, so the window is hidden.
                val pinned = Composes.actionWindowProvider?.state?.isPinned ?: false
                if (!pinned) { // 对于被pin住的, 执行不隐藏窗口
                    AppInfo.actionWindow.hideWindow(ActionWindowHideWay.ACTION_EXECUTION)
                }
            }

            else -> {}
        }
    }

    override fun onEvent(detail: EventExtraDetail, event: ActionResultShouldExecuteEvent) {
        execute(event)
    }

    companion object {
        /**
         * Starts at 0 and is shared by all instances through the lastExecute property.
         */
        internal val lastExecute = AtomicLong(0)
    }
}
