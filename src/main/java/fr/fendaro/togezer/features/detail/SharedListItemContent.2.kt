package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SharedListItemContent(
    private val items: List<SharedListItem>,
    private val coroutineScope: CoroutineScope,
    private val eventId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item itself, so a changed isDone value yields a fresh lambda that toggles
        // from the current state.
        val onToggle: () -> Unit = remember(coroutineScope, eventId, item) {
            { coroutineScope.launch { SharedListService.toggleDone(eventId, item) } }
        }
        // Only the id is sent, but keying on the whole item keeps the callback in step with the
        // row it belongs to.
        val onDelete: () -> Unit = remember(coroutineScope, eventId, item) {
            { coroutineScope.launch { SharedListService.deleteItem(eventId, item.id) } }
        }
        ListItemRow(item, onToggle, onDelete)
    }
}
