package fr.fendaro.togezer.features.potes

/** Clé de l'élément à l'index donné. */
class ItemKeyLookup10(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
