/*
 * Maps a grid index to the key computed for the item at that index.
 */
package fr.fendaro.togezer.features.games

internal class ItemKeyLookup(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
