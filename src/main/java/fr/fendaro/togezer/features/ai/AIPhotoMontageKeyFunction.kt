/*
 * Maps a list index to the key computed for the item there.
 */
package fr.fendaro.togezer.features.ai

private class AIPhotoMontageKeyFunction(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
