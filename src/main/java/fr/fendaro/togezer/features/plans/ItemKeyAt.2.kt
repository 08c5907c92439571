package fr.fendaro.togezer.features.plans

/** Looks up the key of the item at an index. */
private class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads the item at index, so the index must stay within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
