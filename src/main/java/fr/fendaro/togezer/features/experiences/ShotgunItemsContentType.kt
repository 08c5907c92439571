/*
 * Maps a lazy-list index to the content type of the event stored there.
 */
package fr.fendaro.togezer.features.experiences

class ShotgunItemsContentType(
    private val contentType: (item: ShotgunEvent?) -> Any?,
    private val items: List<ShotgunEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
