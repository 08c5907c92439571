/*
 * Turns an entry key function into an index-based one; the index must exist in items.
 */
package fr.fendaro.togezer.features.social

internal class ActivityListItemKey(private val key: (ActivityEntry) -> Any, private val items: List<ActivityEntry>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
