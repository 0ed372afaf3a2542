// Stand-in for the outside top.myrest.myflow API (no registry serves it): the plain composables a settings page is built of.
package top.myrest.myflow.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

@Composable
fun SettingHorizontalDivider() = Divider(Modifier.padding(vertical = 6.dp), MaterialTheme.colors.primaryVariant)

@Composable
fun SettingVerticalDivider() = Box(Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colors.primaryVariant))

@Composable
fun SettingItemRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.height(32.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) { content() }
}

@Composable
fun SettingScrollable(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(LocalFuncPageScroll.current ?: rememberScrollState())) { content() }
}

/** The scroll of the function page being drawn, which outlasts the page's drawing anew. */
internal val LocalFuncPageScroll = staticCompositionLocalOf<ScrollState?> { null }

@Composable
fun SettingCaptionText(text: String) = Text(text, Modifier.padding(horizontal = 12.dp), MaterialTheme.colors.onSecondary, style = MaterialTheme.typography.caption)

/** A check box with its label; a click anywhere on the row toggles it. */
@Composable
fun SettingCheckBox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.height(32.dp).toggleable(checked, onValueChange = onCheckedChange).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(label, Modifier.padding(start = 8.dp), MaterialTheme.colors.onSecondary)
    }
}

/** A one-line field, with [hint] while it is empty. */
@Composable
fun SettingTextField(value: String, hint: String, modifier: Modifier, onValueChange: (String) -> Unit) {
    val colors = MaterialTheme.colors
    BasicTextField(value, onValueChange, modifier.background(colors.primary).padding(6.dp), singleLine = true,
        textStyle = TextStyle(colors.onSecondary), cursorBrush = SolidColor(colors.onSecondary)) { field ->
        if (value.isEmpty()) Text(hint, color = colors.onSecondary.copy(alpha = 0.5F))
        field()
    }
}

@Composable
fun SettingClosableRow(input: @Composable () -> Unit, onClose: () -> Unit) = SettingItemRow {
    Box(Modifier.weight(1F)) { input() }
    Text("✕", Modifier.padding(start = 8.dp).clickable(onClick = onClose), MaterialTheme.colors.onSecondary)
}

/** A labelled field; [onValueChange] gets every edit, [onDone] the Enter key. */
@Composable
fun SettingInputText(label: String, labelWidth: Int, value: String, hint: String, onValueChange: (String) -> Unit, onDone: () -> Unit = {}) = SettingItemRow {
    var text by remember { mutableStateOf(value) }
    Text(label, Modifier.width(labelWidth.dp), MaterialTheme.colors.onSecondary)
    SettingTextField(text, hint, Modifier.weight(1F).onKeyEvent {
        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) onDone()
        false
    }) { text = it; onValueChange(it) }
}

@Composable
fun <T> SettingCombo(label: String, tip: String?, value: String, items: List<T>, itemText: (T) -> String, onSelect: (T) -> Unit, onDismiss: () -> Unit = {}) = SettingItemRow {
    var expanded by remember { mutableStateOf(false) }
    Text(label, Modifier.width(120.dp), MaterialTheme.colors.onSecondary)
    Box {
        Text(value.ifEmpty { "—" } + " ▾", Modifier.clickable { expanded = true }, MaterialTheme.colors.onSecondary)
        DropdownMenu(expanded, { expanded = false; onDismiss() }) {
            items.forEach { DropdownMenuItem({ expanded = false; onSelect(it) }) { Text(itemText(it)) } }
        }
    }
    tip?.let { SettingCaptionText(it) }
}

@Composable
fun SettingSlider(label: String, value: Float, valueRange: ClosedFloatingPointRange<Float>, onRelease: () -> Unit = {}, onChanged: (Float) -> Unit) = SettingItemRow {
    Text(label, Modifier.width(120.dp), MaterialTheme.colors.onSecondary)
    Slider(value, onChanged, Modifier.weight(1F), valueRange = valueRange, onValueChangeFinished = onRelease)
}

/** A box that draws [borderColor] round itself while the pointer is over it. */
@Composable
fun MyHoverable(alignment: Alignment, modifierBeforePadding: Modifier, borderColor: Color, content: @Composable BoxScope.(hover: Boolean) -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    Box(modifierBeforePadding.hoverable(source).border(1.dp, if (hover) borderColor else Color.Transparent), alignment) { content(hover) }
}

/** A list that keeps its scroll state under [key]. */
@Composable
fun <T> MyVerticalListViewer(key: String, items: List<T>, content: @Composable (BoxScope, Int, T) -> Unit) {
    androidx.compose.runtime.key(key) {
        LazyColumn { itemsIndexed(items) { i, item -> Box { content(this, i, item) } } }
    }
}
