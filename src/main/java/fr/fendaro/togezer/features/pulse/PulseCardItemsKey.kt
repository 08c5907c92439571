/*
 * Maps a list index to a key by applying the key function to the tag at that position.
 */
package fr.fendaro.togezer.features.pulse

class PulseCardItemsKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])

}
