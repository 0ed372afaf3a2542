/*
 * Supplies the initial selection for the settings list: each call wraps the list's first item in a
 * new mutable state, and throws if the list is empty.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class SettingCurrentItemState(private val items: SnapshotStateList<SettingKey>) : () -> MutableState<SettingKey> {
    override fun invoke(): MutableState<SettingKey> {
        return mutableStateOf(items.first())
    }
}
