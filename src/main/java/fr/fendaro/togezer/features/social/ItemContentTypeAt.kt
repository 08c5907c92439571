/*
 * Maps a list position to a content type by handing the item at that position to the given
 * function.
 */
package fr.fendaro.togezer.features.social

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<PayWallet>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
