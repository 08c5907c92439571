/*
 * Turns an item-based key function into an index-based one by calling it on items[index].
 */
package fr.fendaro.togezer.features.extra

internal class TripOracleItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
