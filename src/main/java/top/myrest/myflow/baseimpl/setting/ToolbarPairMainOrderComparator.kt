/*
 * Orders ToolbarPairs by where their toolbar sits in enabledMainToolbar. Toolbars missing from
 * that list get Int.MAX_VALUE and sort last.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.AppInfo

internal class ToolbarPairMainOrderComparator :
    Comparator<ToolbarPair> {
    override fun compare(first: ToolbarPair?, second: ToolbarPair?): Int {
        // A toolbar listed more than once maps to its last index.
        val a = AppInfo.runtimeProps.enabledMainToolbar.withIndex().associate { it.value to it.index }[first!!.toolbar] ?: Int.MAX_VALUE
        val b = AppInfo.runtimeProps.enabledMainToolbar.withIndex().associate { it.value to it.index }[second!!.toolbar] ?: Int.MAX_VALUE
        return a.compareTo(b)
    }
}
