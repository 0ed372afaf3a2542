/*
 * Sorts ToolbarPairs so enabled ones come before disabled ones. Ties compare equal, so a stable
 * sort keeps their order.
 */
package top.myrest.myflow.baseimpl.setting

internal class ToolbarPairEnabledComparator : Comparator<ToolbarPair> {
    override fun compare(first: ToolbarPair?, second: ToolbarPair?): Int {
        val x = if (first!!.enabled) 0 else 1
        val y = if (second!!.enabled) 0 else 1
        return x.compareTo(y)
    }
}
