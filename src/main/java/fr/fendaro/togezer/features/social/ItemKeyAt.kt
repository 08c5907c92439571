package fr.fendaro.togezer.features.social

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a lazy-list index to a key; i must be a valid index into items. Keys for different items should differ so rows keep
     * their state.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
