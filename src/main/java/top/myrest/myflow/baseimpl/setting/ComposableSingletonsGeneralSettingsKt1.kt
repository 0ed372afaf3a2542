package top.myrest.myflow.baseimpl.setting

import androidx.compose.runtime.Composable
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingScrollable

object ComposableSingletonsGeneralSettingsKt {
    internal val generalSettingsContent: @Composable FuncPageScope.(String) -> Unit =
        settingsContent@{ _ ->
            SettingScrollable {
                // These sections appear top to bottom in this order, inside one scrollable column.
                LanguageSetting()
                StyleSetting()
                ThemeSetting()
                // Only these sections take the page scope; the others need no page context.
                PlaceholderSetting()
                PinKeywordAndMainToolbarSetting()
                CallbackExtensionSetting()
                TranslatorPrioritySetting()
                AppCheckedSetting()
                InputTextSetting()
                WindowSetting()
                LoadExternalPluginSetting()
            }
        }
}
