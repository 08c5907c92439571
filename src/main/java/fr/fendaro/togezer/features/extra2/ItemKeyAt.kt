package fr.fendaro.togezer.features.extra2

/**
 * Key of the item at the given index.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
