package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.Composable
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.language.LanguageBundle

/**
 * An entry of the settings page's left pane: [key] is the id of the plugin whose settings the
 * content draws.
 */
data class SettingKey(val key: String, val name: String, val logo: String, val content: Content) {
    /**
     * The String the content receives is the entry's key, as the settings page passes it.
     */
    class Content(val settingsContent: @Composable FuncPageScope.(String) -> Unit)
}

/**
 * The settings page's entries: the general settings, under the builtin plugin.
 */
class SettingKeys {
    /**
     * One Content instance serves every read of settingKeys.
     */
    private val general = SettingKey.Content(generalSettingsContent)

    /**
     * The getter builds the list on each read, so the name follows the current language.
     */
    val settingKeys: List<SettingKey>
        get() = listOf(SettingKey("top.myrest.myflow.builtin", LanguageBundle.getBy("top.myrest.myflow.builtin", "general-settings"), "logo.png", general))
}

class PinPair(val pluginId: String, val name: String, val pinId: String, var enabled: Boolean)

class ToolbarPair(val toolbar: String, val name: String, var enabled: Boolean, val handler: ActionKeywordToolbar?)

/**
 * Emitted to make an open settings page refresh its left-pane list.
 */
class ShouldReRenderSettingMenuEvent : AppEvent
