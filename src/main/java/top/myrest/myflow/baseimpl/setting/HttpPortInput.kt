/*
 * Parses the text as the runtime HTTP port. Unparsable input such as "abc" or "" stores 8177
 * instead.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.AppInfo

internal object HttpPortInput : (String) -> Unit {
    override fun invoke(it: String) {
        try {
            AppInfo.runtimeProps.httpPort = it.toInt()
        } catch (e: Exception) {
            AppInfo.runtimeProps.httpPort = 8177 // 默认端口
        }
    }
}
