package fr.fendaro.togezer.features.extra

class ItemKeyLookup (
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Returns the key of the item at position p1, which must be within items or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
