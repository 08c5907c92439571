/*
 * Click handler that sets the shared availability band id, but not its name, to this band, closes
 * the band menu and shows the full personality view.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentPersonalityAction(
    private val bande: BandeUI,
    private val availabilityBandId: MutableState<String?>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val showPersonalityFull: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        availabilityBandId.value = bande.id
        bandMenuOpenFor.value = null
        showPersonalityFull.value = true
    }
}
