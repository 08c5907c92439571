package fr.fendaro.togezer.features.potes

/** Type de contenu de l'élément à l'index donné. */
class ItemContentTypeLookup15(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
