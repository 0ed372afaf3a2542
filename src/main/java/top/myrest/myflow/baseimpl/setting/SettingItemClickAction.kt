/*
 * Click handler that makes its setting key the current selection by writing it into the shared
 * state.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.MutableState

class SettingItemClickAction(private val item: SettingKey, private val currItem: MutableState<SettingKey>) : () -> Unit {
    override fun invoke() {
        currItem.value = item
    }
}
