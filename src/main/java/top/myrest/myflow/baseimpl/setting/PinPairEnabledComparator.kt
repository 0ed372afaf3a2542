/*
 * Orders PinPairs so enabled ones come first. Pairs with the same enabled flag compare as equal.
 */
package top.myrest.myflow.baseimpl.setting

internal class PinPairEnabledComparator : Comparator<PinPair> {
    override fun compare(first: PinPair?, second: PinPair?): Int {
        val x = if (first!!.enabled) 0 else 1
        val y = if (second!!.enabled) 0 else 1
        return x.compareTo(y)
    }
}
