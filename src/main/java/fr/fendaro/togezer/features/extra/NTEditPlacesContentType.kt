package fr.fendaro.togezer.features.extra

/** Maps a lazy list index to the content type of the item at that index. */
class NTEditPlacesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the returned type groups rows whose compositions can be
     * reused.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
