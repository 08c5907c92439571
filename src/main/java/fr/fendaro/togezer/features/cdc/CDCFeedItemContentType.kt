/*
 * Maps a feed index to the content type of the CoupDeCoeur at that position.
 */
package fr.fendaro.togezer.features.cdc

class CDCFeedItemContentType(private val contentType: (CoupDeCoeur) -> Any?, private val items: List<CoupDeCoeur>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
