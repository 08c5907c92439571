package fr.fendaro.togezer.features.detail

// Maps a lazy list index to the content type of the item at that position.
private class SharedListItemContentType(
    private val contentType: (SharedListItem) -> Any?,
    private val items: List<SharedListItem>,
) : (Int) -> Any? {
    /**
     * Indexes the list captured at construction; the lazy list must report the same item count as
     * this list.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
