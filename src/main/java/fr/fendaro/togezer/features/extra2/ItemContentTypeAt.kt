package fr.fendaro.togezer.features.extra2

/**
 * Content type of the item at the given index.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; scope is unused.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
