/*
 * Maps a lazy-list index to the key computed for that item.
 */
package fr.fendaro.togezer.features.photo

class StoryKitSheetItemsKey(
    private val key: (item: Any) -> Any,
    private val items: Array<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
