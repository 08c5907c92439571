/*
 * Draws one lazy-list row as an EventCard and forwards a tap on it as the event's id.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AgendaEventsContent(
    private val items: List<EventUI>,
    private val onEventTap: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        // itemIndex must lie within items, because an index outside the list throws.
        val ui = items[itemIndex]
        EventCard(ui) { onEventTap(ui.id) }
    }
}
