/*
 * Sends each text change in the action window to plugin keyword handlers and pushes the collected
 * results back to the window. onEvent wraps the work in handleScene. If the pin already has
 * focused data, the text goes straight to that session, or the exit key leaves focus mode.
 * Otherwise the pin's scene chooses the main, pinned or function-page path. The main path queries
 * several handler groups, merges and dedupes their results, then runs a lazy pass that appends
 * more. All stages share the cancelTask flag, which each query clears at its start and checks
 * between steps to stop early.
 */
package top.myrest.myflow.baseimpl.action

import cn.hutool.core.thread.ThreadUtil
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import org.slf4j.MDC
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.baseimpl.util.ActionKeywords
import top.myrest.myflow.baseimpl.util.ActionUtilities
import top.myrest.myflow.component.Composes
import top.myrest.myflow.dev.DevProps
import top.myrest.myflow.enumeration.ActionKeywordScene.FUNC_PAGE
import top.myrest.myflow.enumeration.ActionKeywordScene.MAIN
import top.myrest.myflow.enumeration.ActionKeywordScene.PINNED_KEYWORD
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.getJavaClassName
import top.myrest.myflow.util.getResult
import top.myrest.myflow.util.unionName

/**
 * Open, with protected hooks so a subclass can change how scenes run (the base runs them
 * synchronously), how lazy queries run and how results are ordered.
 */
open class ActionHandlerDispatcher : BaseEventListener<ActionTextChangedEvent>(ActionTextChangedEvent::class.java) {

    private val log = LoggerFactory.getLogger(ActionHandlerDispatcher::class.java)

    /**
     * Shared by every query and by the async wildcard task. This class only clears it; a true
     * value makes updateResults, handleAction, lazyQuery and getAnyResults return early or return
     * nothing.
     */
    protected val cancelTask = AtomicBoolean(false)

    override fun onEvent(detail: EventExtraDetail, event: ActionTextChangedEvent) {
        handleScene(Callable {
            val focusedData = Actions.getFocusedData(event.pin.pinId)
            // With no focus session, the scene alone decides how the text is handled.
            if (focusedData == null) {
                when (event.pin.scene) {
                    MAIN -> this.handleMainScene(event)
                    PINNED_KEYWORD -> this.handlePinnedScene(event)
                    FUNC_PAGE -> {
                        val action = event.action.trim()
                        val args = ActionKeywords.parseToArgs(action, event.pin.toolbarArgs())
                        // Only pins with a registered text listener react; they get the parsed
                        // args under the wildcard keyword.
                        ActionFuncPageResultImpl.textListeners[event.pin.pinId]?.invoke(ActionParam(FUNC_PAGE, event.action, "*", args))
                    }
                    else -> {}
                }

            } else {
                // The exit key closes the focus data, clears the action text and ends the session.
                // Nothing is queried.
                if (event.action == AppInfo.runtimeProps.exitActionFocusModeKey) {
                    Actions.closeFocusedData(event.pin.pinId)
                    Composes.actionWindowProvider?.setAction(event.pin, "", true)
                    focusedData.session.exitFocusMode()
                } else {
                    // Focused results go through resolveResult but are not deduplicated. A null
                    // from runWithLoader becomes an empty list.
                    cancelTask.set(false)
                    val results = Plugins.runWithLoader(Plugins.getInfo(focusedData.pluginId)) {
                        focusedData.session.queryAction(event.action)
                            .map {
                                this.resolveResult(it, focusedData.pluginId, focusedData.handlerName)
                            }
                    }

                    updateResults(event, results ?: emptyList(), false)
                }
            }
        })
    }

    private fun handlePinnedScene(event: ActionTextChangedEvent) {
        // Looks up the handler by the pin's handler name first, then by matching the plugin's
        // declared actions to this pin. If both fail, the text is ignored.
        val handler = Plugins.getActionHandler(event.pin.actionHandlerName) ?: getHandler(event.pin.pluginId, event.pin.pinId) ?: return
        // A focused handler only puts the pin into focus mode with keyword "*". Later text then
        // takes the focused branch of onEvent.
        if (handler.handler is ActionFocusedKeywordHandler) {
            Actions.setFocusedData(event.pin, handler.pluginId, "*", handler.handler as ActionFocusedKeywordHandler)
            return
        }

        this.cancelTask.set(false)

        val action = event.action.trim()

        val args = ActionKeywords.parseToArgs(action, event.pin.toolbarArgs())

        val actionParam = ActionParam(PINNED_KEYWORD, event.action, "*", args)

        val results = handleAction(actionParam, listOf(handler))

        this.updateResults(event, results, false)
    }

    private fun getHandler(pluginId: String, pinId: String): PluginActionKeywordHandler? {
        val plugin = Plugins.getInfo(pluginId) ?: return null
        val props = plugin.specification.actions.firstOrNull { it.getPinId(pluginId) == pinId}
        val handlerName = props?.handler
        if (handlerName != null) {
            val handler = plugin.actionHandlerMap[handlerName] ?: return null
            return PluginActionKeywordHandler(plugin.specification.id, handler)
        }

        return null
    }

    /**
     * Runs on the caller's thread. Overrides can move the work elsewhere but must still invoke the
     * callable.
     */
    protected open fun handleScene(callable: Callable<Unit>) {
        callable.call()
    }

    private fun handleMainScene(event: ActionTextChangedEvent) {
        // forEach is inline, so this return leaves handleMainScene. The first focused handler
        // registered for the whole text wins, and no normal query runs.
        Actions.getHandlers(event.action)
            .forEach {
                if (it.handler is ActionFocusedKeywordHandler) {
                    Actions.setFocusedData(event.pin, it.pluginId, event.action, it.handler as ActionFocusedKeywordHandler)
                    return
                }
            }

        this.cancelTask.set(false)

        val action = event.action.trim()

        val args = ActionKeywords.parseToArgs(action, event.pin.toolbarArgs())

        val results = mutableListOf<ActionResult>()

        var lazyHandlers = emptyList<Pair<ActionParam, List<PluginActionKeywordHandler>>>()

        if (args.isNotEmpty()) {
            val handlers = mutableListOf<Pair<ActionParam, List<PluginActionKeywordHandler>>>()

            // Start group: the first arg is the keyword and the rest are its args. If args parse
            // to a, b, c, this queries keyword a with [b, c], and the end group queries c with [a,
            // b]. Both groups are capped at 10.
            val startParam = ActionParam(MAIN, event.action, args.first().strValue, args.drop(1), 10)
            // Only a string-typed first arg is looked up as a keyword.
            val startHandlers = if (args.first().type.isString) {
                Actions.getHandlers(startParam.keyword)
            } else emptyList()

            handlers.add(startParam to startHandlers)

            val specialHandlers = getSpecialHandlers(event, args)

            handlers.addAll(specialHandlers)

            val endParam = ActionParam(MAIN, event.action, args.last().strValue, args.dropLast(1), 10)
            // With one arg, start and end would be the same keyword. The end group needs two args
            // and skips handlers already in the start group.
            val endHandlers = if (args.size > 1) {
                Actions.getHandlers(endParam.keyword).filter { it !in startHandlers }
            } else {
                emptyList()
            }

            handlers.add(endParam to endHandlers)

            // short input gets fewer results from the wildcard handlers
            val maxArgsSize = minOf(10, (event.action.length * 1.5).toInt())
            // Worked cap: "ab" gives minOf(10, 3) = 3, while a 7-character input gives 10.5
            // truncated to 10, the maximum.
            val anyParam = ActionParam(MAIN, event.action, "*", args, maxArgsSize)
            // Wildcard handlers skip those already in the start or end groups, but not those in
            // special groups.
            val anyHandlers = Actions.getHandlers(anyParam.keyword).filter { it !in startHandlers && it !in endHandlers }

            handlers.add(anyParam to anyHandlers)

            // The wildcard query runs on another thread while the other groups run here. Its
            // results are added last.
            val async = AsyncTasks.submit(Callable {
                handleAction(anyParam, anyHandlers)
            })

            results.addAll(handleAction(startParam, startHandlers))


            specialHandlers.forEach {
                results.addAll(handleAction(it.first, it.second))
            }

            results.addAll(handleAction(endParam, endHandlers))
            results.addAll(async.getAnyResults())

            // Kept so the lazy pass can query the same params and handlers again.
            lazyHandlers = handlers
        }

        // Dedupe by actionId keeps the first occurrence. Start results win over special, end and
        // wildcard duplicates.
        this.updateResults(event, results, true)

        if (lazyHandlers.isNotEmpty()) {
            // Keeps only handlers that support lazy query. A param left with none is dropped.
            lazyHandlers = lazyHandlers.mapNotNull { p ->
                p.second.filter {
                    it.handler.isSupportLazyQuery
                }
                    .let {
                        if (it.isEmpty()) {
                            null
                        } else {
                            p.first to it
                        }
                    }
            }

            if (lazyHandlers.isNotEmpty()) {
                lazyQuery(event, lazyHandlers)
            }
        }
    }

    private fun getSpecialHandlers(event: ActionTextChangedEvent, args: List<ActionParam.Arg>) : List<Pair<ActionParam, List<PluginActionKeywordHandler>>> {
        // Callers ensure args is non-empty, since last() needs it. For a special keyword such as
        // "xy" and a last arg "abxy", the keyword is "xy" and the last arg becomes "ab" with its
        // type kept. A keyword with no handlers is skipped.
        return Actions.specialKeywords.mapNotNull { keyword ->
            val last = args.last()
            if (last.strValue.endsWith(keyword)) {
                val handlers = Actions.getHandlers(keyword)
                if (handlers.isEmpty()) null
                else {
                    val finalArgs = args.dropLast(1).toMutableList()
                    finalArgs.add(ActionParam.Arg(last.strValue.removeSuffix(keyword), last.type))

                    ActionParam(MAIN, event.action, keyword, finalArgs, 10) to handlers
                }
            } else {
                null
            }
        }
    }

    protected fun updateResults(event: ActionTextChangedEvent, results: List<ActionResult>, distinct: Boolean) {
        print4Dev(results)

        // Only the main scene dedupes; the pinned and focused paths pass results through
        // unchanged.
        val finalResults = if (distinct) {
            results.distinctBy { it.actionId }
        } else {
            results
        }

        // keep at least 300ms since the last execution, giving up if the query gets cancelled
        var shouldSleep = ActionResultExecutor.lastExecute.get() + 300 - System.currentTimeMillis()
        // Example: last execution at 1000 and now at 1120 gives 180ms, so up to 18 sleeps of 10ms,
        // checking cancel after each. A zero or negative value does not wait at all.
        while (shouldSleep > 0) {
            ThreadUtil.sleep(10)
            shouldSleep -= 10
            if (cancelTask.get()) return
        }

        if (cancelTask.get()) return

        // Stamps the time so the next update waits out its own 300ms gap.
        ActionResultExecutor.lastExecute.set(System.currentTimeMillis())

        Composes.actionWindowProvider?.updateActionResultList(event.pin, finalResults)
    }

    private fun Future<List<ActionResult>>.getAnyResults(): List<ActionResult> {
        if (cancelTask.get()) return emptyList()
        // Polls in 100ms slices and treats null as not ready yet. It keeps waiting until a result
        // arrives or the query is cancelled.
        var anyResults = this.getResult(100)
        while (anyResults == null) {
            if (cancelTask.get()) return emptyList()
            anyResults = this.getResult(100)
        }

        return anyResults
    }

    private fun print4Dev(results: List<ActionResult>) {
        if (DevProps.isDev) {
            results.forEach {
                log.debug("get result: {}", it)
            }
        }
    }

    /**
     * Each handler is wrapped in ActionKeywordLazyHandlerWrapper and queried again. Unlike
     * updateResults, there is no 300ms gap and no dedupe.
     */
    protected open fun lazyQuery(event: ActionTextChangedEvent, lazyHandlers: List<Pair<ActionParam, List<PluginActionKeywordHandler>>>) {
        if (cancelTask.get()) return

        val results = mutableListOf<ActionResult>()

        lazyHandlers.forEach {
            results.addAll(
                if (cancelTask.get()) emptyList() else {
                    val handlers = it.second.map { p ->
                        PluginActionKeywordHandler(p.pluginId, ActionKeywordLazyHandlerWrapper(p.handler))
                    }

                    handleAction(it.first, handlers)
                }
            )
        }

        if (results.isNotEmpty()) {
            if (cancelTask.get()) return
            // Results already shown in the window go first, so the lazy results are appended after
            // them.
            results.addAll(0, Composes.actionWindowProvider?.getActionResults(event.pin) ?: emptyList())
            Composes.actionWindowProvider?.updateActionResultList(event.pin, results)
        }

    }

    /**
     * Each handler runs with its plugin's class loader, or the window's loader for unknown
     * plugins, and MDC fields for logging. One handler's exception is logged and skipped.
     * Cancelling drops every result gathered so far.
     */
    private fun handleAction(param: ActionParam, handlers: List<PluginActionKeywordHandler>): List<ActionResult> {
        val results = mutableListOf<ActionResult>()

        log.info("query action: {}", param)

        if (handlers.isEmpty()) return emptyList()

        for (it in handlers) {
            if (cancelTask.get()) {
                log.info("keyword query task cancelled")
                // Restores the loader before the early return, so the thread does not keep a
                // plugin's loader.
                backClassLoader()
                return emptyList()
            }
            val start = System.currentTimeMillis()
            val handlerName = it.handler.getJavaClassName()
            val classLoader = Plugins.getInfo(it.pluginId)?.classLoader ?: AppInfo.actionWindowLoader

            Thread.currentThread().contextClassLoader = classLoader
            MDC.put("pluginId", it.pluginId)
            MDC.put("loaderName", classLoader.unionName())

            try {
                it.handler.queryAction(param).forEach { result ->

                    results.add(resolveResult(result, it.pluginId, handlerName))
                }
            } catch (e: Exception) {
                log.error("execute action handler error", e)
            }

            log.info("{} query result expend time: {}ms", handlerName, System.currentTimeMillis() - start)
        }

        // Resets the loader and clears MDC after the last handler, matching the cancel path.
        backClassLoader()

        return results.reorder()
    }

    /**
     * A blank pluginId is filled in on the result and, for function-page content, on the final
     * result too. These fields are set in place. A copy is made only if the logo's plugin changed
     * or extended callbacks exist; otherwise the same instance is returned.
     */
    internal fun resolveResult(result: ActionResult, pluginId: String, handlerName: String): ActionResult {
        if (result.pluginId.isBlank()) {
            result.pluginId = pluginId
        }

        val finalRes = ActionUtilities.finalResult(result)

        if (finalRes is ActionKeywordFuncPageContentResult) {
            if (finalRes.pluginId.isBlank()) {
                finalRes.pluginId = pluginId
            }
        }

        val (logo, pluginChange) = Composes.resolveLogo(result.pluginId, handlerName, result.logo)

        var needCopy = pluginChange
        var callbacks = result.callbacks

        // Reads the final result again after pluginId is filled in. Extra callbacks are merged
        // with the result's own and sorted by sort order.
        ActionCallbackExtensions.getExtendedCallbacks(ActionUtilities.finalResult(result)).let {
            if (it.isNotEmpty()) {
                needCopy = true
                callbacks = result.callbacks.toMutableList()
                callbacks.addAll(it)
                callbacks.sortBy { c -> c.sortOrder.order }
            }
        }

        return if (needCopy) {
            result.copy(logo = logo, callbacks = callbacks)
        } else {
            result
        }
    }

    /**
     * Resets to the window's loader and clears all MDC entries, not just the two that handleAction
     * set.
     */
    private fun backClassLoader() {
        Thread.currentThread().contextClassLoader = AppInfo.actionWindowLoader
        MDC.clear()
    }

    protected open fun List<ActionResult>.reorder(): List<ActionResult> {
        // Highest score first. The sort is stable, so results with equal scores keep handler
        // order.
        return this.sortedByDescending { it.score }
    }

}
