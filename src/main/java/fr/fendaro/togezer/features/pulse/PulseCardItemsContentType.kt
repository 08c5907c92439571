/*
 * Maps a list index to the content type of the tag at that position by applying the given
 * function.
 */
package fr.fendaro.togezer.features.pulse

class PulseCardItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
