package fr.fendaro.togezer.features.detail

// Maps a lazy list index to the key of the item at that position.
private class SharedListItemKey(
    private val key: (SharedListItem) -> Any?,
    private val items: List<SharedListItem>,
) : (Int) -> Any? {
    /**
     * Reads the list captured at construction, so an index past its end throws rather than
     * returning null.
     */
    override fun invoke(index: Int) = key(items[index])
}
