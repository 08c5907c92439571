/*
 * Maps a lazy-list index to the key computed for the event there.
 */
package fr.fendaro.togezer.features.experiences

class ShotgunItemsKey(
    private val key: (item: ShotgunEvent) -> Any,
    private val items: List<ShotgunEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
