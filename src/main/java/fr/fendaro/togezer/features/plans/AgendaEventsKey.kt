/*
 * Maps a row index to the key computed from items[index].
 */
package fr.fendaro.togezer.features.plans

private class AgendaEventsKey(private val key: (EventUI) -> Any, private val items: List<EventUI>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
