/*
 * Click handler for the fun poll: it reuses the shared availability id and name state for this
 * band, closes the band menu and raises the fun poll flag.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentFunPollAction(
    private val bande: BandeUI,
    private val availabilityBandId: MutableState<String?>,
    private val availabilityBandName: MutableState<String?>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val showFunPoll: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        availabilityBandId.value = bande.id
        availabilityBandName.value = bande.name
        bandMenuOpenFor.value = null
        showFunPoll.value = true
    }
}
