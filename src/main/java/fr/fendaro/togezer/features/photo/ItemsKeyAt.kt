package fr.fendaro.togezer.features.photo

/**
 * Maps a grid index to the key of the item at that index,
 * using the given per-item key extractor.
 */
internal class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, because the list is read directly.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
