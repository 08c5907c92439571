/*
 * Maps a list index to a key by applying the key function to the pulse at that position.
 */
package fr.fendaro.togezer.features.pulse

class PulseFeedItemsKey(
    private val key: (PulseItem) -> Any?,
    private val items: List<PulseItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])

}
