/*
 * Maps a list index to the key that key computes for the item there.
 */
package fr.fendaro.togezer.features.plans

private class RappelKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<EventUI>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
