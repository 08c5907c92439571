/*
 * Maps a list index to the key computed for that item.
 */
package fr.fendaro.togezer.features.extra

internal class BandItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = key(items[p1])
}
