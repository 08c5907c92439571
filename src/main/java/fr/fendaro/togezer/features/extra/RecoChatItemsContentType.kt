/*
 * Maps a list index to the content type of that RecoMessage via contentType.
 */
package fr.fendaro.togezer.features.extra

internal class RecoChatItemsContentType(
    private val contentType: (RecoMessage) -> Any?,
    private val items: List<RecoMessage>
) : (Int) -> Any? {
    override fun invoke(integer: Int): Any? = contentType(items[integer])
}
