package fr.fendaro.togezer.features.potes

/** Type de contenu par défaut : null pour chaque élément. */
object ItemsNullKey13 : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
