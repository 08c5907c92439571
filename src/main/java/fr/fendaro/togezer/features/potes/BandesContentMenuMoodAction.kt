/*
 * Opens the menu for this band by making its id the menu owner, and copies the band's name for the
 * menu and its id for the mood state.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentMenuMoodAction(
    private val bande: BandeUI,
    private val bandMenuOpenFor: MutableState<String?>,
    private val menuBandName: MutableState<String?>,
    private val moodBandId: MutableState<String?>,
) : () -> Unit {

    override operator fun invoke() {
        bandMenuOpenFor.value = bande.id
        menuBandName.value = bande.name
        moodBandId.value = bande.id
    }
}
