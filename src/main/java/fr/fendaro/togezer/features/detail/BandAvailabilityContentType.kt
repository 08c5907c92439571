package fr.fendaro.togezer.features.detail

/** Type de contenu de l'item à l'index donné. */
class BandAvailabilityContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Passes the item at this index, not the index, to contentType.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
