package fr.fendaro.togezer.features.detail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onDelete lambda: launches deleteItem on the coroutine scope.
 *
 * Anonymous `onDelete = { coroutineScope.launch { deleteItem(eventId, item.id) } }`.
 */
class DeleteItemClick(
    private val scope: CoroutineScope,
    private val eventId: String,
    private val item: SharedListItem,
) : () -> Unit {
    override fun invoke() {
        // Fire-and-forget like the toggle: invoke returns before the delete completes, and
        // failures surface only inside scope.
        scope.launch {
            SharedListService.deleteItem(eventId, item.id)
        }
    }
}
