/*
 * Accepts a string and ignores it, so invoking it changes no state.
 */
package top.myrest.myflow.baseimpl.setting

internal object ExternalPluginNoopInput : (String) -> Unit {
    override fun invoke(it: String) {}
}
