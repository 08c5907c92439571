package fr.fendaro.togezer.features.photo

/**
 * Maps a grid index to the content type of the item at that index,
 * using the given per-item content type function.
 */
internal class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. The extractor may return null for any item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
