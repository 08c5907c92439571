/*
 * Maps a list index to the content type of the pulse at that position by applying the given
 * function.
 */
package fr.fendaro.togezer.features.pulse

class PulseFeedItemsContentType(
    private val contentType: (PulseItem) -> Any?,
    private val items: List<PulseItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
