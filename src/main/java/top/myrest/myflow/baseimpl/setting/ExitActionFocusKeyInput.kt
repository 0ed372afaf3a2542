/*
 * Copies each received string unchanged into the runtime exitActionFocusModeKey property.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.AppInfo

internal object ExitActionFocusKeyInput : (String) -> Unit {
    override fun invoke(it: String) {
        AppInfo.runtimeProps.exitActionFocusModeKey = it
    }
}
