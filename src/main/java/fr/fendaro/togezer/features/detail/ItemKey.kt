package fr.fendaro.togezer.features.detail

/**
 * Key lambda of items(): applies the key function to items[index].
 */
class ItemKey(
    private val key: (SharedListItem) -> Any,
    private val items: List<SharedListItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items' range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
