/*
 * Maps a grid index to the key computed from the item at that index.
 */
package fr.fendaro.togezer.features.status

class StatusEmojiGridKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
