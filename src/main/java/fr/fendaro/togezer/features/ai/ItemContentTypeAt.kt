/*
 * Adapts a per-item content-type function into an index lookup over a fixed list.
 */
package fr.fendaro.togezer.features.ai

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
