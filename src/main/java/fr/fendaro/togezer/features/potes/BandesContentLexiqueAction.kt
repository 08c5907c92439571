/*
 * Click handler for the lexique: it writes this band's id and name into the shared availability
 * state, closes the band menu and raises the lexique flag.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentLexiqueAction(
    private val bande: BandeUI,
    private val availabilityBandId: MutableState<String?>,
    private val availabilityBandName: MutableState<String?>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val showLexique: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        availabilityBandId.value = bande.id
        availabilityBandName.value = bande.name
        bandMenuOpenFor.value = null
        showLexique.value = true
    }
}
