package fr.fendaro.togezer.features.extra

/**
 * Resolves the key by index; the index must be within items or this throws.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
