package fr.fendaro.togezer.features.social

// Maps a list index to the content type of the item at that position.
class DefisItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; the returned type is whatever contentType yields for that
     * element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
