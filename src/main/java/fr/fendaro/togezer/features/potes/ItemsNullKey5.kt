package fr.fendaro.togezer.features.potes

/** Type de contenu par défaut : null pour chaque élément. */
object ItemsNullKey5 : (Any) -> Any? {
    /**
     * Returning null for every item puts all items in the same content type, so any slot can be
     * reused for any item.
     */
    override fun invoke(item: Any) = null
}
