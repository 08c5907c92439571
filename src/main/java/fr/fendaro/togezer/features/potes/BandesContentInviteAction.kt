/*
 * Click handler that clears the band menu before handing this band to the invite callback, so the
 * callback runs with no menu open.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentInviteAction(
    private val onInviteToBand: (BandeUI) -> Unit,
    private val bande: BandeUI,
    private val bandMenuOpenFor: MutableState<String?>,
) : () -> Unit {

    override operator fun invoke() {
        bandMenuOpenFor.value = null
        onInviteToBand(bande)
    }
}
