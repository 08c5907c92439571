/*
 * Maps a list index to the key of the RecoMessage at that position.
 */
package fr.fendaro.togezer.features.extra

internal class RecoChatItemsKey(
    private val key: (RecoMessage) -> Any,
    private val items: List<RecoMessage>
) : (Int) -> Any {
    override fun invoke(integer: Int): Any = key(items[integer])
}
