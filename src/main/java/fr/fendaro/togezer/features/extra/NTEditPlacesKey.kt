package fr.fendaro.togezer.features.extra

/** Maps a lazy list index to the key of the item at that index. */
class NTEditPlacesKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; key must return a value unique per item for stable lazy
     * keys.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
