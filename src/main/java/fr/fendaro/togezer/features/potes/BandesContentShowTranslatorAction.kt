/*
 * Click handler that only raises the translator flag; it records no band and leaves the menu
 * alone.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentShowTranslatorAction(
    private val showTranslator: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        showTranslator.value = true
    }
}
