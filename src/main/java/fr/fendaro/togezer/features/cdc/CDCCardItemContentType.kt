/*
 * Maps a list index to its string item's content type via contentType.
 */
package fr.fendaro.togezer.features.cdc

class CDCCardItemContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
