/*
 * Click handler that only stores this band's id in the invitations state; no flag or menu state
 * changes.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentInvitationsAction(
    private val bande: BandeUI,
    private val invitationsDeBandeId: MutableState<String?>,
) : () -> Unit {

    override operator fun invoke() {
        invitationsDeBandeId.value = bande.id
    }
}
