/*
 * Builds the general settings page as one scrollable list of sections. Each section reads its
 * starting values from AppInfo.runtimeProps, keeps them in Compose state, and writes each change
 * straight back to runtimeProps. Some changes also go to live objects, such as the action window,
 * AppInfo.mainToolbars or the ActionCallbackExtensions registry. The translator, pin and toolbar
 * lists share a two-pass redraw: a click sets a reRender flag, the next composition draws blank
 * rows and clears the flag, and the one after draws the checkboxes again in their new sorted
 * order. Language, style and theme changes emit ShouldGloballyReRenderEvent so the whole UI
 * recomposes with the new values.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp

import cn.hutool.core.io.FileUtil

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.Composes.remember4FuncPage
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingCaptionText
import top.myrest.myflow.component.SettingCheckBox
import top.myrest.myflow.component.SettingClosableRow
import top.myrest.myflow.component.SettingCombo
import top.myrest.myflow.component.SettingHorizontalDivider
import top.myrest.myflow.component.SettingInputText
import top.myrest.myflow.component.SettingItemRow
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.component.SettingSlider
import top.myrest.myflow.component.SettingTextField
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.event.CallNativeEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldGloballyReRenderEvent
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Platforms

/**
 * The String argument is ignored, and the sections appear top to bottom in the order they are
 * called.
 */
internal val generalSettingsContent: @Composable FuncPageScope.(String) -> Unit =
    { _ ->
        SettingScrollable {
            LanguageSetting()
            StyleSetting()
            ThemeSetting()
            // Only the placeholder, pin and toolbar, and external plugin sections take the page
            // scope; the others need no page context.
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

@Composable
fun TranslatorPrioritySetting() {
    // Computed once, when this composable first enters composition. It maps each translator
    // service to its localized name, skipping translators whose name bundle id or service is
    // blank.
    var translators by remember {
        Plugins.translators
        val translatorNames = Plugins
            .listPluginInfo(true).mapNotNull {
                it.specification.translator?.takeIf { n -> n.nameBundleId.isNotBlank() && n.service.isNotBlank() }?.let { n -> n.service to LanguageBundle.getBy(it.specification.id, n.nameBundleId) }
            }.toMap()
        // Runtime translator entries whose service has no name in the map are dropped, so the list
        // holds (display name, entry) pairs in the stored runtimeProps order.
        mutableStateOf(
            AppInfo.runtimeProps.translators.mapNotNull {
                translatorNames[it.translator]?.to(it)
            })
    }
    // When no stored translator matches a plugin, nothing is drawn, not even the divider.
    if(translators.isEmpty()) return
    SettingHorizontalDivider()
    Column {
        SettingItemRow { }
        var reRender by remember { mutableStateOf(false) }
        // After a reorder, this branch draws blank rows for one pass, which removes the checkboxes
        // from composition. They come back freshly composed in their new positions instead of
        // keeping the state of whichever row held that index before.
        if (!reRender) {
            translators.forEachIndexed { index, t ->
                SettingCheckBox(t.first, t.second.enabled) { checked ->
                    reRender = true
                    // The entry object comes from runtimeProps.translators, so the enabled flag
                    // changes there too. The next line reassigns state, and that triggers the
                    // recomposition.
                    translators[index].second.enabled = checked
                    translators = translators.sortedWith(TranslatorPrioritySettingSortedBy())
                    // The whole list is stored in its new order, disabled entries included.
                    AppInfo.runtimeProps.translators = translators.map { it.second }.toMutableList()
                }
            }
        } else {
            reRender = false
            repeat(translators.size) {
                SettingItemRow { }
            }
        }
    }
}
@Composable
fun CallbackExtensionSetting() {
    SettingHorizontalDivider()
    SettingItemRow { }
    for (p in Plugins.listPluginInfo(true)) {
        for (e in p.specification.actionResultCallbackExtensions) {
            // A checkbox starts checked unless its service is listed in
            // disabledCallbackExtensions.
            var enabled by remember {
                mutableStateOf(!AppInfo.runtimeProps.disabledCallbackExtensions.contains(e.service))
            }
            val title = LanguageBundle.getBy(p.specification.id, e.nameBundleId) + " | ${p.specification.pluginName}"
            SettingCheckBox(title, enabled) {
                enabled = it
                // If the plugin has no loaded extension for this service, the checkbox flips but
                // the disabled set and the registry stay as they were.
                p.callbackExtensionMap[e.service]?.also { ext ->
                    if (enabled) {
                        // The disabled set and the registry are updated together, so a re-enabled
                        // extension is registered again under its plugin id.
                        AppInfo.runtimeProps.disabledCallbackExtensions.remove(e.service)
                        ActionCallbackExtensions.register(p.specification.id, ext)
                    } else {
                        AppInfo.runtimeProps.disabledCallbackExtensions.add(e.service)
                        ActionCallbackExtensions.remove(ext)
                    }
                }
            }
        }
    }
}
@Composable
fun FuncPageScope.LoadExternalPluginSetting() {
    SettingHorizontalDivider()
    SettingItemRow { }
    // This working copy is rebuilt on every composition from the non-blank stored paths.
    val externalPlugins = AppInfo.runtimeProps.externalPluginPaths.filter(String::isNotBlank).toMutableList()
    // trailing empty entry lets the user add a new plugin path
    externalPlugins.add("")
    // Typing in the field is ignored. Input comes through the pointer-release handler, which
    // receives the working list, this row's index and the page scope.
    externalPlugins.forEachIndexed { idx, path ->
        SettingClosableRow(
            input = {
                SettingTextField(path, "${LanguageBundle.getById(null, "shared.choose")} plugin-spec.yml ${LanguageBundle.getById(null, "shared.file")}",
                    Modifier.fillMaxWidth().padding(start = 6.dp).onPointerEvent(PointerEventType.Release, onEvent = ExternalPluginPointerHandler(externalPlugins, idx, this)),
                    onValueChange = ExternalPluginNoopInput)
            }) {
            // Closing a row removes it from the working list and stores only the non-blank paths
            // that remain, then uninstalls the plugin at the removed path.
            val pluginPath = externalPlugins.removeAt(idx)
            AppInfo.runtimeProps.externalPluginPaths = externalPlugins.filter(String::isNotBlank).toMutableList()
            replacement.flowApp.uninstallPlugin(pluginPath, false)
        }
    }
}
@Composable
fun FuncPageScope.PinKeywordAndMainToolbarSetting() {
    SettingHorizontalDivider()
    // Two columns sit side by side, pins on the left and main toolbars on the right. Each has its
    // own reRender flag and the same two-pass redraw as the translator list.
    Row(Modifier.fillMaxWidth()) {
        Column {
            var reRender by remember { mutableStateOf(false) }
            var pinIds by remember4FuncPage { PinPairStateProvider.invoke() }
            SettingItemRow { }
            if (!reRender) {
                pinIds.forEachIndexed { index, t ->
                    SettingCheckBox(t.name, t.enabled) { checked ->
                        reRender = true
                        pinIds[index].enabled = checked
                        pinIds = pinIds.sortedWith(PinPairEnabledComparator())
                        // Only the ids of enabled pins are stored, in their sorted order.
                        AppInfo.runtimeProps.pinActions =
                            pinIds.filter { it.enabled }.map { it.pinId }.toMutableList()
                    }
                }
            } else {
                reRender = false
                repeat(pinIds.size) {
                    SettingItemRow { }
                }
            }
        }
        Column {
            var reRender by remember { mutableStateOf(false) }
            var mainToolbars by remember4FuncPage { PinKeywordAndMainToolbarSettingMainToolbars().invoke() }
            SettingItemRow { }
            if (!reRender) {
                mainToolbars.forEachIndexed { index, t ->
                    SettingCheckBox(t.name, t.enabled) { checked ->
                        reRender = true
                        mainToolbars[index].enabled = checked
                        mainToolbars = mainToolbars.sortedWith(ToolbarPairEnabledComparator())
                        AppInfo.runtimeProps.enabledMainToolbar = mainToolbars.filter { it.enabled }.map { it.toolbar }.toMutableList()
                        // The live toolbar list gets the handlers of the enabled entries. An
                        // enabled entry with a null handler is still saved in runtimeProps but
                        // adds nothing to AppInfo.mainToolbars.
                        AppInfo.mainToolbars.set(mainToolbars.filter { it.enabled }.mapNotNull { it.handler }.toMutableList())
                    }
                }
            } else {
                reRender = false
                repeat(mainToolbars.size) {
                    SettingItemRow { }
                }
            }
        }
    }
}

@Composable
fun InputTextSetting() {
    // One label width shared by all four inputs keeps their fields lined up.
    val labelWidth = 210
    SettingHorizontalDivider()
    // Each field shows the current runtimeProps value as text. Handling of edits is passed to the
    // object given after the tip, such as MouseLongClickDurationInput.
    SettingInputText(LanguageBundle.getBy("top.myrest.myflow.builtin", "mouse-long-click-min-duration-label"), labelWidth,
        AppInfo.runtimeProps.mouseLongClickMinDuration.toString(),
        LanguageBundle.getBy("top.myrest.myflow.builtin", "mouse-long-click-min-duration-tip"), MouseLongClickDurationInput)
    SettingInputText(LanguageBundle
        .getById(null, "shared.exit+word-sep+shared.focused+word-sep+shared.keyword"), labelWidth,
        AppInfo.runtimeProps.exitActionFocusModeKey,
        "", ExitActionFocusKeyInput)
    // This row alone passes an extra trailing lambda, and it is empty.
    SettingInputText("Http${AppInfo.currLanguageBundle.wordSep}${LanguageBundle.getById(null, "shared.port")}", labelWidth,
        AppInfo.runtimeProps.httpPort.toString(),
        "8177", HttpPortInput) { }
    SettingInputText("Http${AppInfo.currLanguageBundle.wordSep}${LanguageBundle.getById(null, "shared.proxy")}", labelWidth,
        AppInfo.runtimeProps.proxy,
        "http://127.0.0.1:8090", ProxyInput)
}
@Composable
fun FuncPageScope.PlaceholderSetting() {
    val placeholders = remember4FuncPage { PlaceholderSettingPlaceholders().invoke() }
    // Starts with the current updater's placeholderValue, or an empty string when there is no
    // current updater.
    var placeholderValue by remember { mutableStateOf(ActionPlaceholderUpdater.currentUpdater?.placeholderValue ?: "") }
    val placeholder = AppInfo.currLanguageBundle.shared.placeholder
    // Choosing an option updates the shown text, stores its updater in runtimeProps and calls
    // ActionPlaceholderUpdater.restoreCounts(). No divider is drawn above this section.
    SettingCombo(placeholder, null, placeholderValue,
        placeholders,
        { it.previewText },
        { placeholderValue = it.previewText; AppInfo.runtimeProps.actionPlaceholderUpdater = it.updater; ActionPlaceholderUpdater.restoreCounts() })
}
@Composable
fun WindowSetting() {
    var opacityValue by remember { mutableStateOf(AppInfo.runtimeProps.opacity) }
    SettingHorizontalDivider()
    val opacity = AppInfo.currLanguageBundle.shared.opacity
    // Opacity runs from 0.5 to 1. Each change is stored and applied to the action window at once.
    SettingSlider(opacity, opacityValue, valueRange = 0.5F..1F, onChanged = { opacityValue = it; AppInfo.runtimeProps.opacity = it; AppInfo.actionWindow.opacity = it })
    var widthValue by remember { mutableStateOf(AppInfo.runtimeProps.actionWindowInitWidth) }
    val width = AppInfo.currLanguageBundle.shared.width
    // Width runs from 600 to 1200 and is truncated with toInt, so 845.7 becomes 845. runtimeProps
    // is updated on every drag step, but the window is resized only when the slider is released.
    SettingSlider(width, widthValue.toFloat(), valueRange = 600F..1200F, onRelease = { AppInfo.actionWindow.width = widthValue }, onChanged = { widthValue = it.toInt(); AppInfo.runtimeProps.actionWindowInitWidth = widthValue })
}
@Composable
fun AppCheckedSetting() {
    SettingHorizontalDivider()
    var autoUpdate by remember { mutableStateOf(AppInfo.runtimeProps.autoUpdate) }
    val autoUpdateLabel = LanguageBundle.getBy("top.myrest.myflow.builtin", "auto-update-label")
    SettingCheckBox(autoUpdateLabel, autoUpdate) { autoUpdate = it; AppInfo.runtimeProps.autoUpdate = it }
    var runOnBoot by remember { mutableStateOf(AppInfo.runtimeProps.runOnBoot) }
    val runOnBootLabel = LanguageBundle.getBy("top.myrest.myflow.builtin", "run-on-boot-label")
    // Checking creates a Startup-folder shortcut only on Windows. macOS and Linux do nothing.
    // Unchecking deletes the same shortcut, and also only on Windows.
    SettingCheckBox(runOnBootLabel, runOnBoot) { runOnBoot = it; AppInfo.runtimeProps.runOnBoot = it
        if(it){
            when(Platforms.currPlatform){
                PlatformType.WINDOWS -> {
                    // The shortcut targets runflow.exe in the platform user directory and is
                    // placed under the user home's Startup folder.
                    val runflow = FileUtil.file(Platforms.platformInfo.userDir.value, "runflow.exe")
                    val target = FileUtil.file(Platforms.platformInfo.userHome.value, "AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\runflow.lnk")
                    CallNativeEvent.createWindowsLink(runflow, target)
                }
                PlatformType.MACOS -> {}
                PlatformType.LINUX -> {}
            }
        }else{
            if(Platforms.currPlatform == PlatformType.WINDOWS) {
                FileUtil.del(FileUtil.file(Platforms.platformInfo.userHome.value, "AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\runflow.lnk"))
            }
        }
    }
    var showOnStartup by remember { mutableStateOf(AppInfo.runtimeProps.showOnStartup) }
    val showOnStartupLabel = LanguageBundle.getBy("top.myrest.myflow.builtin", "show-on-startup-label")
    SettingCheckBox(showOnStartupLabel, showOnStartup) { showOnStartup = it; AppInfo.runtimeProps.showOnStartup = it }
    var pinOnStartupShow by remember { mutableStateOf(AppInfo.runtimeProps.pinActionWindowOnStartupShow) }
    val pinOnStartupShowLabel = LanguageBundle.getBy("top.myrest.myflow.builtin", "pin-on-startup-show-label")
    SettingCheckBox(pinOnStartupShowLabel, pinOnStartupShow) { pinOnStartupShow = it; AppInfo.runtimeProps.pinActionWindowOnStartupShow = it }
    var allowSpecifyType by remember { mutableStateOf(AppInfo.runtimeProps.allowActionTextTypeSpecified) }
    val allowSpecifyTypeLabel = LanguageBundle.getBy("top.myrest.myflow.builtin", "allow-specify-type-label")
    SettingCheckBox(allowSpecifyTypeLabel, allowSpecifyType) { allowSpecifyType = it; AppInfo.runtimeProps.allowActionTextTypeSpecified = it }
    SettingCaptionText(LanguageBundle.getBy("top.myrest.myflow.builtin", "allow-specify-type-tip"))
}
@Composable
fun LanguageSetting() {
    var languageValue by remember { mutableStateOf(AppInfo.runtimeProps.language.localeName) }
    val language = AppInfo.currLanguageBundle.language
    // The options are the keys of LanguageType.availableLanguages, shown through
    // LanguageLocaleNameMapper.
    val list = LanguageType.availableLanguages.keys.toList()
    SettingCombo(language, null, languageValue,
        list, LanguageLocaleNameMapper, {
            languageValue = it.localeName
            // Choosing the language that is already set only updates the shown text.
            if (AppInfo.runtimeProps.language != it) {
                AppInfo.runtimeProps.language = it
                // The reload runs as an asynchronous task. The core bundle loads first, then the
                // bundle of every plugin that has a class loader. Plugins without one are skipped.
                // The global rerender event fires last, after all bundles are in place.
                AsyncTasks.execute {
                    LanguageBundle.load()
                    Plugins.listPluginInfo().forEach { p ->
                        if (p.classLoader != null)
                            Plugins.reBundleLanguage(
                                p.specification.id, PluginRegistry.bundleLanguage(p.specification.id, p.path, p.specification.languageBundleName, p.classLoader!!)
                            )
                    }
                    EventBus.emit(ShouldGloballyReRenderEvent())
                }
            }
        }) { }
}
@Composable
fun StyleSetting() {
    // The style list is cached per current language, so its labels match the active bundle.
    val styles = Composes.cacheByCurrentLanguage(StyleSettingStyles())
    // Shows the nameBundleId of the style whose service matches the stored provider, or an empty
    // string if none matches.
    var styleValue by remember { mutableStateOf(styles.firstOrNull { it.service == AppInfo.runtimeProps.actionWindowProvider }?.nameBundleId ?: "") }
    val style = AppInfo.currLanguageBundle.shared.style
    SettingCombo(style, null, styleValue, styles, { it.nameBundleId }, {
        // Choosing the style already shown does nothing. Otherwise the provider service is stored
        // and a global rerender is emitted so the UI recomposes with it.
        if (styleValue != it.nameBundleId) {
            AppInfo.runtimeProps.actionWindowProvider = it.service
            EventBus.emit(ShouldGloballyReRenderEvent())
        }
    })
}
@Composable
fun ThemeSetting() {
    val themes = Composes.cacheByCurrentLanguage(ThemeSettingThemes())
    var themeValue by remember { mutableStateOf(themes.firstOrNull { it.service == AppInfo.runtimeProps.theme }?.nameBundleId ?: "") }
    val theme = AppInfo.currLanguageBundle.shared.theme
    SettingCombo(theme, null, themeValue, themes, { it.nameBundleId }, {
        if (themeValue != it.nameBundleId) {
            AppInfo.runtimeProps.theme = it.service
            // configTheme runs before the rerender event, so the recomposition already sees the
            // new theme.
            replacement.flowApp.configTheme()
            EventBus.emit(ShouldGloballyReRenderEvent())
        }
    })
}
