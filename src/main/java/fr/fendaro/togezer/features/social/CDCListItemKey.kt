/*
 * Turns an entry key function into an index-based one via items lookup.
 */
package fr.fendaro.togezer.features.social

internal class CDCListItemKey(private val key: (CDCEntry) -> Any, private val items: List<CDCEntry>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
