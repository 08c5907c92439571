/*
 * Turns an entry content-type function into an index-based one via items lookup.
 */
package fr.fendaro.togezer.features.social

internal class CDCListItemContentType(private val contentType: (CDCEntry) -> Any?, private val items: List<CDCEntry>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
