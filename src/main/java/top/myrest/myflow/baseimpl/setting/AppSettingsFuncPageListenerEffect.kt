/*
 * As a disposable effect, registers an event bus listener that refills the given settings list on
 * each ShouldReRenderSettingMenuEvent, and removes that listener on dispose.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.event.EventBus

class AppSettingsFuncPageListenerEffect(private val items: SnapshotStateList<SettingKey>) :
    (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = EventBus.addSimpleListener(
            ShouldReRenderSettingMenuEvent::class.java,
            priority = 0
        ) {
            // Clearing first makes the list mirror the current setting keys rather than accumulate
            // duplicates.
            items.clear()
            items.addAll(replacement.settingKeys.settingKeys)
        }
        return scope.onDispose {
            listener.unlisten()
        }
    }
}
