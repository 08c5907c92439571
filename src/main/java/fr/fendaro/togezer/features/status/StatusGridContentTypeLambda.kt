/*
 * Maps a grid index to the content type of the item at that index.
 */
package fr.fendaro.togezer.features.status

class StatusGridContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
