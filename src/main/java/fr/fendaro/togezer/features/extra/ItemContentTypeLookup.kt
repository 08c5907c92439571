/*
 * Maps an index to contentType applied to that list item.
 */
package fr.fendaro.togezer.features.extra

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
