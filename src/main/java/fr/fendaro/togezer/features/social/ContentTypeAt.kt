/*
 * Turns an item-based content-type function into one indexed by list position.
 */
package fr.fendaro.togezer.features.social

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
