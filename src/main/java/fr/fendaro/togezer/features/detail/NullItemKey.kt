package fr.fendaro.togezer.features.detail

// Renvoie toujours null, quel que soit l'item (key provider that returns null for every item)
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a custom key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
