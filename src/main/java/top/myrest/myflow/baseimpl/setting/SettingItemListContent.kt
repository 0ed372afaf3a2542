/*
 * Renders one settings-list cell: a full-width clickable, hoverable box whose inner content comes
 * from SettingItemRowContent, followed by a divider. Clicking writes the item into the shared
 * current-item state. Because that state is read during composition, the rows recompose, and the
 * selected row gains the highlight background.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.onClick
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.myrest.myflow.component.MyHoverable

class SettingItemListContent(private val currItem: MutableState<SettingKey>) : @Composable (BoxScope, Int, SettingKey) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(scope: BoxScope, i: Int, item: SettingKey) {
        scope.run {
            // The fixed 34dp height sets the height of each cell, while the full width makes the
            // whole strip clickable, not just the text.
            var modifier = Modifier.fillMaxWidth().height(34.dp)
                .onClick { SettingItemClickAction(item, currItem).invoke() }
            // Reading currItem.value here subscribes this cell to selection changes, so the
            // highlight moves when another item is clicked.
            if (item == currItem.value) {
                modifier = modifier.background(MaterialTheme.colors.secondaryVariant)
            }
            MyHoverable(alignment = Alignment.CenterStart, modifierBeforePadding = modifier,
                borderColor = MaterialTheme.colors.secondaryVariant) {
                // The lambda's argument from MyHoverable is passed on as the row's Boolean hover
                // argument.
                SettingItemRowContent(item).invoke(this, it)
            }
            Divider(color = MaterialTheme.colors.primaryVariant)
        }
    }
}
