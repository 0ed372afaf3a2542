/*
 * Handles a pointer event by letting the user pick a plugin-spec.yml file and swapping the
 * external plugin path at position idx for that file's folder. The old plugin is uninstalled, the
 * stored path list is rewritten, and plugins are reloaded. Then the page's cached state is cleared
 * and the settings menu is asked to redraw.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.EventBus

internal class ExternalPluginPointerHandler(private val externalPlugins : MutableList<String>, private val idx : Int,
                                            private val scope : FuncPageScope) : (AwaitPointerEventScope, PointerEvent) -> Unit {

    override fun invoke(pointerScope: AwaitPointerEventScope, event: PointerEvent) : Unit {

        // Only the first chosen file is used.
        val specFile = AppInfo.actionWindow.showFileChooser(filter = { _, name -> name == "plugin-spec.yml" }).firstOrNull()

        /* 不存在或名称不匹配，则忽略 */
        if (specFile == null || specFile.name != "plugin-spec.yml") {
            return
        }

        /* 如果原来就是这个地址的，就直接忽略 */
        if (AppInfo.runtimeProps.externalPluginPaths.contains(specFile.parent)) {
            return
        }
        /* 先卸载 */
        replacement.flowApp.uninstallPlugin(externalPlugins[idx], false)
        /* 再替换存储，再重新加载 */
        externalPlugins[idx] = specFile.parent
        // Blank slots stay in externalPlugins, so idx positions hold, but they are dropped from
        // the saved paths.
        AppInfo.runtimeProps.externalPluginPaths = externalPlugins.filter { it.isNotBlank() }.toMutableList()
        replacement.flowApp.loadPlugins()
        /* 消除缓存，重新渲染 */
        Composes.removeStateCache(scope.pin.pinId)
        EventBus.emit(ShouldReRenderSettingMenuEvent())
    }
}
