package fr.fendaro.togezer.features.detail

// Applique la fonction de clé à l'item situé à l'index donné
private class ItemKeyMapper(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws if index is outside items; key receives the item, not the index.
     */
    override fun invoke(index: Int) = key(items[index])
}
