// Stand-in for the outside top.myrest.myflow API (no registry serves it): the enums the base implementation uses.
package top.myrest.myflow.enumeration

enum class ActionKeywordScene { MAIN, PINNED_KEYWORD, FUNC_PAGE }

enum class ActionMethod {
    GOTO_FUNC_PAGE, COPY_RESULT, OPEN_FILE, OPEN_URL, COMMANDLINE, EMIT_EVENT,
    PYTHON_SCRIPT, POWERSHELL_SCRIPT, POWERSHELL_SINGLE_COMMAND, SET_TO_ACTION_TEXT,
}

enum class ActionWindowBehavior { EMPTY_LIST, REFRESH_LIST, FORCE_HIDE, HIDE_IF_POSSIBLE }

enum class ActionWindowHideWay { HOT_EVENT, ACTION_EXECUTION }

enum class HotEventType { HOTKEY }

enum class LanguageType(val localeName: String) {
    ZH_CN("简体中文"), EN_US("English");

    fun isChinese() = this == ZH_CN

    companion object {
        val availableLanguages: Map<LanguageType, String> = entries.associateWith { it.localeName }
    }
}

enum class PlatformType { WINDOWS, MACOS, LINUX }

enum class PluginState {
    STOPPED, RUNNING, INACTIVATED;

    val isNotRunning get() = this != RUNNING
}
