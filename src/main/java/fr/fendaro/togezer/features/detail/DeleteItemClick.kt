package fr.fendaro.togezer.features.detail

import kotlinx.coroutines.CancellationException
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
            try { SharedListService.deleteItem(eventId, item.id) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }
    }
}
