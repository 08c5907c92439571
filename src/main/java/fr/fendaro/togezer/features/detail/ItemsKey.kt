package fr.fendaro.togezer.features.detail

// Maps an item index to the key computed for the item at that position.
class ItemsKey(
    internal val key: (Any?) -> Any?,
    internal val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the items list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
