/*
 * Adapts a per-item content-type function to an index-based lookup over a fixed list.
 */
package fr.fendaro.togezer.features.detail

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
