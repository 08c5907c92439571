/*
 * Callback bound to one Destinataire; invoking it hands that same destinataire to
 * onInviterPeutEtre.
 */
package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.features.invite.Destinataire

internal class InviterPeutEtreAction(
    private val onInviterPeutEtre: (Destinataire) -> Unit,
    private val d: Destinataire,
) : () -> Unit {
    override fun invoke() {
        onInviterPeutEtre(d)
    }
}
