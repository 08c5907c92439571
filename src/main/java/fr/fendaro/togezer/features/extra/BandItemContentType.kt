/*
 * Maps a list index to the content type computed for that item.
 */
package fr.fendaro.togezer.features.extra

internal class BandItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
