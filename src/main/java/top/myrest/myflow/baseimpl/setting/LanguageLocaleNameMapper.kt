/*
 * Turns each LanguageType into its localeName text and nothing more.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.enumeration.LanguageType

internal object LanguageLocaleNameMapper : (LanguageType) -> String {
    override fun invoke(it: LanguageType): String = it.localeName
}
