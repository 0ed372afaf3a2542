/*
 * Starts the Compose desktop app. It adds a tray icon whose menu shows or hides the action window,
 * opens settings, opens the feedback page or exits, and it creates a hidden window that draws the
 * action window's content under the app theme. Tray clicks go through AppInfo.actionWindow, or
 * through action handlers found by type or class name and fired as a hotkey event. On each
 * composition the window's content rebuilds the shared typography first, then draws the action
 * window.
 */
package top.myrest.myflow.baseimpl

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import cn.hutool.core.swing.DesktopUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.ToggleActionWindowVisibleActionHandler
import top.myrest.myflow.baseimpl.setting.AppSettingsActionHandler
import top.myrest.myflow.constant.AppConsts
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.toAwtColor

/**
 * Not assigned here, so reading it before some other code sets it throws
 * UninitializedPropertyAccessException.
 */
lateinit var replacement: Replacement
fun App(
    name: String? = null,
) {

    application {
        // Uses the theme's background, converted to an AWT colour, for the action window.
        AppInfo.actionWindow.background = AppInfo.themeColors.background.toAwtColor()
        // Any code on this thread that loads classes or resources through the context class loader
        // will use the action window's loader.
        Thread.currentThread().contextClassLoader = AppInfo.actionWindowLoader
        // One painter, loaded from the resources, serves as both the tray icon and the window
        // icon.
        val icon = painterResource("logo.png")
        // A click on the tray icon itself looks up the toggle handler by its class name. If no
        // such handler is registered, the click does nothing.
        Tray(
            icon,
            tooltip = name ?: "RunFlow",
            menu = {
                Item(
                    AppInfo.currLanguageBundle.shared.show + "/" + AppInfo.currLanguageBundle.shared.hide,
                    onClick = {
                        if (AppInfo.actionWindow.isVisible) AppInfo.actionWindow.hideWindow(
                            ActionWindowHideWay.HOT_EVENT
                        ) else {
                            // A window that is already visible is hidden with the HOT_EVENT way,
                            // and a hidden one is shown.
                            AppInfo.actionWindow.showWindow()
                        }
                    }
                )
                Item(AppInfo.currLanguageBundle.shared.settings, onClick = {
                    AppInfo.actionWindow.showWindow()
                    Actions.allHandlers().forEach {
                        // Settings first shows the window, then fires every registered
                        // AppSettingsActionHandler as if by hotkey. If there is none, only the
                        // window shows.
                        val handler = it.handler
                        if (handler is AppSettingsActionHandler) {
                            handler.triggerOnHotEvent(HotEventType.HOTKEY)
                        }
                    }
                })
                Item(AppInfo.currLanguageBundle.shared.feedback, onClick = {
                    DesktopUtil.browse(AppConsts.feedbackUrl)
                })
                Item(AppInfo.currLanguageBundle.shared.exit, onClick = ::exitApplication)
            },
            onAction = {
                val handler = Plugins.getActionHandler(ToggleActionWindowVisibleActionHandler::class.java.name)?.handler
                handler?.triggerOnHotEvent(HotEventType.HOTKEY)
            }
        )
        // The window starts invisible and ignores close requests, so the app quits only through
        // the tray's exit item.
        Window(
            onCloseRequest = {
            },
            visible = false,
            icon = icon,
        ) {
            appWindowContent(icon)
        }
    }
}

/**
 * The main window's content: the theme and the shared typography, handed with the icon to the
 * action window.
 */
@Composable
fun appWindowContent(icon: Painter) {
    MaterialTheme(colors = AppInfo.themeColors) {
        // Runs before the action window's content, so the content reads an up-to-date
        // AppInfo.typography.
        ResetTypography()
        AppInfo.actionWindow.Content(icon)
    }
}

@Composable
private fun ResetTypography() {
    // The result is stored only in AppInfo.typography and is not passed to MaterialTheme. Every
    // style gets a fixed size and the onPrimary colour, e.g. h1 gets 32.sp and overline gets 8.sp.
    AppInfo.typography = MaterialTheme.typography.run {
        copy(
            h1 = h1.copy(fontSize = 32.sp, color = AppInfo.themeColors.onPrimary),
            h2 = h2.copy(fontSize = 26.sp, color = AppInfo.themeColors.onPrimary),
            h3 = h3.copy(fontSize = 22.sp, color = AppInfo.themeColors.onPrimary),
            h4 = h4.copy(fontSize = 20.sp, color = AppInfo.themeColors.onPrimary),
            h5 = h5.copy(fontSize = 16.sp, color = AppInfo.themeColors.onPrimary),
            h6 = h6.copy(fontSize = 14.sp, color = AppInfo.themeColors.onPrimary),
            subtitle1 = subtitle1.copy(fontSize = 12.sp, color = AppInfo.themeColors.onPrimary),
            subtitle2 = subtitle2.copy(fontSize = 10.sp, color = AppInfo.themeColors.onPrimary),
            body1 = body1.copy(fontSize = 12.sp, color = AppInfo.themeColors.onPrimary),
            body2 = body2.copy(fontSize = 10.sp, color = AppInfo.themeColors.onPrimary),
            button = button.copy(fontSize = 12.sp, color = AppInfo.themeColors.onPrimary),
            caption = caption.copy(fontSize = 10.sp, color = AppInfo.themeColors.onPrimary),
            overline = overline.copy(fontSize = 8.sp, color = AppInfo.themeColors.onPrimary),
        )
    }
}
