package top.myrest.myflow.baseimpl.util

import top.myrest.myflow.action.ActionParam

object ActionKeywords {
    /**
     * The words of the typed text, a number typed NUMBER and any other word STRING, followed by the
     * args the pin's toolbar has set.
     */
    fun parseToArgs(action: String, toolbarArgs: List<ActionParam.Arg>): List<ActionParam.Arg> {
        // "cvt  12\tusd" gives cvt as STRING, 12 as NUMBER and usd as STRING. Repeated separators
        // add no empty args. "-2.5" and "1e3" also count as NUMBER.
        return action.split(' ', '\t').filter { it.isNotEmpty() }.map {
            ActionParam.Arg(it, if (it.toBigDecimalOrNull() == null) ActionParam.ArgType.STRING else ActionParam.ArgType.NUMBER)
        } + toolbarArgs
    }
}
