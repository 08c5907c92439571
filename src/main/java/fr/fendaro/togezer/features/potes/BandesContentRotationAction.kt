/*
 * Click handler that puts this band's id and name in the shared availability state, closes the
 * band menu and shows the rotation.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentRotationAction(
    private val bande: BandeUI,
    private val availabilityBandId: MutableState<String?>,
    private val availabilityBandName: MutableState<String?>,
    private val rotationMembers: MutableState<List<String>>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val showRotation: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        availabilityBandId.value = bande.id
        availabilityBandName.value = bande.name
        // Resets the member list to empty rather than copying the band's members.
        rotationMembers.value = emptyList()
        bandMenuOpenFor.value = null
        showRotation.value = true
    }
}
