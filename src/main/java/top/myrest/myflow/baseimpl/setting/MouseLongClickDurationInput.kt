/*
 * Parses the text as the minimum mouse long-click duration. Unparsable input such as "1.5" stores
 * 1000 instead.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.AppInfo

internal object MouseLongClickDurationInput : (String) -> Unit {
    override fun invoke(it: String) {
        try {
            AppInfo.runtimeProps.mouseLongClickMinDuration = it.toInt()
        } catch (e: Exception) {
            AppInfo.runtimeProps.mouseLongClickMinDuration = 1000
        }
    }
}
