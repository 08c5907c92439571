/*
 * When invoked, the handler writes its fixed value v into the shared frequency state.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState

internal class RecurringFrequencyClick(
    private val v: String,
    private val frequency: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        frequency.value = v
    }
}
