package top.myrest.myflow.baseimpl.action

import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam

/**
 * Runs the wrapped handler's lazy query where its query is asked for.
 */
class ActionKeywordLazyHandlerWrapper(private val handler: ActionKeywordHandler) : ActionKeywordHandler by handler {
    /**
     * Every other member delegates to handler; only queryAction is redirected.
     */
    override fun queryAction(param: ActionParam) = handler.lazyQueryAction(param)
}
