package fr.fendaro.togezer.features.potes

// Maps a list index to the key of the item at that position.
class FilActusKeyLookup(
    private val key: (InboxUI) -> Any,
    private val items: List<InboxUI>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; keys must stay unique across
     * the feed.
     */
    override fun invoke(index: Int) = key(items[index])
}
