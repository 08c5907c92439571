package fr.fendaro.togezer.features.detail

/** Type de contenu par défaut d'un item : aucun. */
object BandAvailabilityDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item; every input maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
