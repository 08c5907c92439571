/*
 * Click handler that records this band's id and name in the shared availability state, closes any
 * open band menu, then sets the availability flag to show it.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentAvailabilityAction(
    private val bande: BandeUI,
    private val availabilityBandId: MutableState<String?>,
    private val availabilityBandName: MutableState<String?>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val showAvailability: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        availabilityBandId.value = bande.id
        availabilityBandName.value = bande.name
        bandMenuOpenFor.value = null
        showAvailability.value = true
    }
}
