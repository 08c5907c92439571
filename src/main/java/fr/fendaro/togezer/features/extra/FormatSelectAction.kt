/*
 * No-argument action that, each time it is invoked, stores its fixed format into the shared format
 * state.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState

internal class FormatSelectAction(
    private val format: FunPollFormat,
    private val formatState: MutableState<FunPollFormat>,
) : () -> Unit {
    override fun invoke() {
        formatState.value = format
    }
}
