package fr.fendaro.togezer.features.potes

/** Clé de l'élément à l'index donné. */
class ItemKeyLookup2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items, so the list must match the count
     * given to the lazy layout.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
