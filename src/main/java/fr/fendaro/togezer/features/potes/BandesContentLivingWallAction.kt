/*
 * Click handler that stores this band's id and name in the living wall's own state rather than the
 * availability state, then raises its flag; the band menu is untouched.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentLivingWallAction(
    private val bande: BandeUI,
    private val livingWallBandId: MutableState<String?>,
    private val livingWallBandName: MutableState<String?>,
    private val showLivingWall: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        livingWallBandId.value = bande.id
        livingWallBandName.value = bande.name
        showLivingWall.value = true
    }
}
