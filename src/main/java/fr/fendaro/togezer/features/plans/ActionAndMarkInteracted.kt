/*
 * A callback that flags the user as having interacted, then passes the suggestion's action string
 * to onAction.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.MutableState

private class ActionAndMarkInteracted(
    private val onAction: (String) -> Unit,
    private val item: TGZSuggestion,
    private val userInteracted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        userInteracted.value = true
        onAction(item.action)
    }
}
