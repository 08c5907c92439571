/*
 * A callback that sets userInteracted to true, then runs onDismiss, so the flag is set first.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.MutableState

private class DismissAndMarkInteracted(
    private val onDismiss: () -> Unit,
    private val userInteracted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        userInteracted.value = true
        onDismiss()
    }
}
