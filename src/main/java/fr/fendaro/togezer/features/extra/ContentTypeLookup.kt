package fr.fendaro.togezer.features.extra

/**
 * contentType d'un élément à partir de son index.
 */
class ContentTypeLookup (
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Returns the content type of the item at position p1, which must be within items.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
