package fr.fendaro.togezer.features.social

// Maps a list index to the key of the item at that position.
class DefisItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; an out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
