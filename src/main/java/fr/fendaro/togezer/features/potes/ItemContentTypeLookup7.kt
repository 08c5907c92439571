package fr.fendaro.togezer.features.potes

/** Type de contenu de l'élément à l'index donné. */
class ItemContentTypeLookup7(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index is outside items, and a null result groups the
     * item with every other null-typed item.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
