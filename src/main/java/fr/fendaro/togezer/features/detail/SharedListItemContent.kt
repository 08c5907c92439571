package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * LazyItemScope.SharedListItemContent: per-item body.
 * Remembers the toggle and delete callbacks for the item and renders its row.
 */
@Composable
fun LazyItemScope.SharedListItemContent(
    index: Int,
    items: List<SharedListItem>,
    coroutineScope: CoroutineScope,
    eventId: String,
) {
    // Throws if index is outside items, so index and items must come from the same list.
    val item = items[index]
    // Keyed on item, so a changed item (its isDone value too) yields a new callback that toggles
    // from the current state; otherwise the row keeps one stable instance across recompositions.
    val onToggle = remember(coroutineScope, eventId, item) {
        ToggleDoneClick(coroutineScope, eventId, item)
    }
    // Only the id is sent, but keying on the whole item keeps the callback in step with the row
    // it belongs to.
    val onDelete = remember(coroutineScope, eventId, item) {
        DeleteItemClick(coroutineScope, eventId, item)
    }
    ListItemRow(
        item = item,
        onToggle = onToggle,
        onDelete = onDelete,
    )
}
