/*
 * Turns an entry content-type function into an index-based one by reading items at that index.
 */
package fr.fendaro.togezer.features.social

internal class ActivityListItemContentType(private val contentType: (ActivityEntry) -> Any?, private val items: List<ActivityEntry>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
