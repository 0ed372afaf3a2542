/*
 * Supplies toolbar content for app settings: a settings icon, sized to the toolbar's icon size and
 * wrapped in the toolbar's hover handling, that asks the action window provider to pin or open a
 * window when clicked.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.Composes

/**
 * The keyword pin argument is ignored.
 */
internal val appSettingsToolbarContent: @Composable (ActionKeywordPin, ActionToolbar) -> Unit = { _, toolbar ->
    toolbar.hoverable {
        Icon(Icons.Outlined.Settings, "Settings", Modifier.height(toolbar.iconSize).width(toolbar.iconSize).onClick {
            // With no action window provider set, the ?. call is skipped and the click does
            // nothing.
            Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", getFuncContent(""))
        }, MaterialTheme.colors.onSecondary)
    }
}
