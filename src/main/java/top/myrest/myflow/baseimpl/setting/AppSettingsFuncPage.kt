/*
 * Draws the settings page as a row. The left pane lists the setting keys taken from
 * replacement.settingKeys, and the right side draws the content of the selected key. The key list
 * is a remembered state list that is emptied when its pane leaves composition. The selection is a
 * SettingCurrentItemState obtained through remember4FuncPage on the page scope.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyVerticalListViewer
import top.myrest.myflow.component.SettingVerticalDivider

/**
 * A composable lambda with a FuncPageScope receiver. The page label lets the nested blocks reach
 * that scope as this@page.
 */
internal val appSettingsFuncPageContent: @Composable FuncPageScope.() -> Unit =
    page@{
        Row(
            modifier = Modifier
                .fillMaxSize()
                .focusable()
                .removeStateCacheOnUnpin(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A copy of the keys, taken once per composition. Clearing it on dispose leaves the
            // source list untouched.
            val items = remember { mutableStateListOf(*replacement.settingKeys.settingKeys.toTypedArray()) }
            // remember4FuncPage is a member extension of Composes, so with(Composes) brings it
            // into scope. It is called on the page scope rather than on the Row's.
            val currItem = with(Composes) {
                this@page.remember4FuncPage(SettingCurrentItemState(items))
            }
            // left pane: list of setting keys, selecting one switches the content on the right
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.26f),
                contentAlignment = Alignment.TopStart
            ) {
                // Empties the list when the box leaves composition.
                DisposableEffect(Unit) {
                    onDispose { items.clear() }
                }
                // The list follows ShouldReRenderSettingMenuEvent while the box is shown.
                DisposableEffect(Unit, effect = AppSettingsFuncPageListenerEffect(items))
                // The page's pin id goes to the list viewer. Each row draws through
                // SettingItemListContent bound to the current selection.
                MyVerticalListViewer(this@page.pin.pinId, items) { scope, i, item ->
                    SettingItemListContent(currItem).invoke(scope, i, item)
                }
            }

            SettingVerticalDivider()
            // Redraws from currItem.value, passing the selected key, a plugin id, to that key's
            // content.
            currItem.value.content.settingsContent(
                this@page,
                currItem.value.key
            )
        }
    }
