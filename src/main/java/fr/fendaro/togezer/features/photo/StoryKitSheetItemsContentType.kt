/*
 * Maps a lazy-list index to the content type of that item.
 */
package fr.fendaro.togezer.features.photo

class StoryKitSheetItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: Array<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
