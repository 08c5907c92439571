package fr.fendaro.togezer.features.detail

// Maps an item index to the content type computed for the item at that position.
class ItemsContentType(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<*>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
