package top.myrest.myflow.baseimpl.util

import top.myrest.myflow.action.ActionResult

object ActionUtilities {
    /**
     * The value a result carries; a result that carries another result carries that one's value.
     */
    fun finalResult(result: ActionResult): Any? = result.result.let { if (it is ActionResult) finalResult(it) else it }
}
