/*
 * Maps a list index to the content type of the item at that index.
 */
package fr.fendaro.togezer.features.plans

private class EventContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<EventUI>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
