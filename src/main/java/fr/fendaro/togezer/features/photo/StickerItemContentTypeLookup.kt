/*
 * Adapts an item-based content type function to the index-based form that lazy lists call.
 */
package fr.fendaro.togezer.features.photo

private class StickerItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
