/*
 * Sends a sponsorship invitation to one recipient and records its result in two Compose states
 * keyed by id, then completes the onboarding "invite" step only when the invitation succeeded.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.features.invite.ContexteInvitation
import fr.fendaro.togezer.features.invite.Destinataire
import fr.fendaro.togezer.features.invite.InvitationsDestinataires
import fr.fendaro.togezer.features.invite.IssueInvitation
import fr.fendaro.togezer.features.onboarding.OnboardingManager

/** Send an invitation + record outcome in tracking maps + complete the 'invite' flag. */
suspend fun inviteAndTrack(
    context: Context,
    destinataire: Destinataire,
    id: String,
    onboardingMgr: OnboardingManager,
    issuesPeutEtreState: MutableState<Map<String, IssueInvitation>>,
    peutEtreEnCoursState: MutableState<Set<String>>,
) {
    val invitation = InvitationsDestinataires.inviter(
        context,
        destinataire,
        ContexteInvitation.Parrainage,
    )
    // A new map is assigned each time, so the state change is observed; a repeated id overwrites
    // its earlier issue.
    issuesPeutEtreState.value = issuesPeutEtreState.value + (id to invitation.issue)
    // Clears the pending mark even when the invitation failed.
    peutEtreEnCoursState.value = peutEtreEnCoursState.value - id
    if (invitation.reussie) {
        onboardingMgr.complete("invite")
    }
}
