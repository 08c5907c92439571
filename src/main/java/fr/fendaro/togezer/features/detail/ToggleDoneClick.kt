package fr.fendaro.togezer.features.detail

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onToggle lambda: launches toggleDone on the coroutine scope.
 *
 * Anonymous `onToggle = { coroutineScope.launch { SharedListService.toggleDone(eventId, item) } }`.
 */
class ToggleDoneClick(
    private val scope: CoroutineScope,
    private val eventId: String,
    private val item: SharedListItem,
) : () -> Unit {
    override fun invoke() {
        // Returns immediately; the toggle runs later in scope and is cancelled with it, so a tap
        // may never reach the service.
        scope.launch {
            try { SharedListService.toggleDone(eventId, item) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }
    }
}
