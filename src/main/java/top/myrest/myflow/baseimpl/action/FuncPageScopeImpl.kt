/*
 * Records per-pin hooks for a function page. Each Modifier extension stores a flag or listener
 * under this pin's id in a shared map on ActionFuncPageResultImpl and returns the modifier
 * unchanged, so it fits in a modifier chain. Registering again for the same pin replaces the
 * earlier entry.
 */
package top.myrest.myflow.baseimpl.action

import androidx.compose.ui.Modifier

import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.FuncPageScope

internal class FuncPageScopeImpl(override val pin: ActionKeywordPin, val arg: Any?) : FuncPageScope {

    /**
     * Read once at construction, so every registration uses the same key.
     */
    private val pinId = pin.pinId


    override fun Modifier.removeStateCacheOnUnpin(): Modifier {
        ActionFuncPageResultImpl.removeStats[pinId] = true
        return this
    }

    fun Modifier.onActionTextChanged(onEvent: (ActionParam) -> Unit): Modifier {
        ActionFuncPageResultImpl.textListeners[pinId] = onEvent
        return this
    }

    fun Modifier.onFileChooserRequest(onEvent: () -> Unit): Modifier {
        ActionFuncPageResultImpl.fileChooserListeners[pinId] = onEvent
        return this
    }

    fun Modifier.onActionWindowShow(onEvent: () -> Unit): Modifier {
        ActionFuncPageResultImpl.actionWindowShowListeners[pinId] = onEvent
        return this
    }
}
