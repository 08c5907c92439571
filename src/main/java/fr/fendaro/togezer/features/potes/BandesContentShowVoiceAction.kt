/*
 * Click handler that only sets the voice flag to true, with no band or menu changes.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentShowVoiceAction(
    private val showVoice: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        showVoice.value = true
    }
}
