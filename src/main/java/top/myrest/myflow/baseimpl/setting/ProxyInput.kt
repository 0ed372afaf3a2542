/*
 * Stores the entered text as the runtime proxy, then calls the app's configProxy.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.replacement

internal object ProxyInput : (String) -> Unit {
    override fun invoke(it: String) {
        AppInfo.runtimeProps.proxy = it
        replacement.flowApp.configProxy()
    }
}
