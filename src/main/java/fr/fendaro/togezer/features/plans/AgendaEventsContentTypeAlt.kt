/*
 * Turns a row index into a content type by passing items[index] to contentType.
 */
package fr.fendaro.togezer.features.plans

private class AgendaEventsContentTypeAlt(
    private val contentType: (EventUI) -> Any?,
    private val items: List<EventUI>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
