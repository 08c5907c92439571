/*
 * Maps a list index to the key of the option at that position.
 */
package fr.fendaro.togezer.features.petals

private class PetalKeyAt(
    private val key: (PetalOption) -> Any,
    private val items: List<PetalOption>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
