/*
 * Draws two kinds of contact rows that share an initials avatar. ContactRow is for address book
 * contacts and either shows an invite button or makes the whole row tappable. LignePeutEtre is for
 * contacts that may already be on Togezer, and its trailing slot reflects the invitation state.
 * The avatar gradient falls back to two mint stops when the contact has no colours and doubles a
 * single colour, so it always gets at least two stops. The initials are the first letter of each
 * name part, uppercased.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.invite.Destinataire
import fr.fendaro.togezer.features.invite.IssueInvitation
import fr.fendaro.togezer.ui.components.Macaron
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/** Initiales d'un contact sur son dégradé. */
@Composable
private fun Initiales(c: ContactUI) = Box(
    Modifier.size(40.dp).clip(CircleShape).background(Brush.linearGradient(c.avatarColor.ifEmpty { listOf(TogezerMint, TogezerMint) }.let { if (it.size == 1) it + it else it })),
    contentAlignment = Alignment.Center,
) { Text("${c.firstName.take(1)}${c.lastName.take(1)}".uppercase(), color = OnBackground, fontSize = 14.sp) }

/**
 * Ligne d'un contact du carnet : nom (et nom Togezer avec macaron s'il y est), statut, et l'appui
 * [onInvite]. [inviteState] montre le bouton « Inviter » ; sinon toute la ligne est l'appui.
 */
@Composable
fun ContactRow(item: ContactUI, inviteState: Boolean = !item.isOnTogezer, modifier: Modifier = Modifier, onInvite: () -> Unit) {
    // Each row has exactly one tap target. With inviteState the row itself is inert and only the
    // button calls onInvite; without it the row is clickable and no button is drawn.
    Row(
        modifier.fillMaxWidth().let { if (inviteState) it else it.clickable(onClick = onInvite) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same avatar as the other row kind: for a contact named Léa Martin it shows LM, and for a
        // contact with only a first name it shows that single letter.
        Initiales(item)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // trim drops the stray space when the first or last name is empty.
                Text("${item.firstName} ${item.lastName}".trim(), color = OnBackground, fontSize = 14.sp)
                if (item.isOnTogezer) Macaron(item.macarons, Modifier.padding(start = 4.dp), item.uid)
            }
            (item.nomTogezer?.takeIf { item.isOnTogezer } ?: item.status)?.let { Text(it, color = OnSurfaceMuted, fontSize = 12.sp) }
        }
        // The test tag carries the contact id, so each row's button can be found on its own.
        if (inviteState) TextButton(onClick = onInvite, modifier = Modifier.testTag("Contacts.btn.inviter.${item.id}")) {
            Text(stringResource(R.string.panneau_bande_action_inviter), color = TogezerMint)
        }
    }
}

/** Ligne « peut-être sur Togezer » : l'invitation part une fois ; son issue remplace le bouton. */
@Composable
fun LignePeutEtre(
    contact: ContactUI,
    destinataire: Destinataire,
    issue: IssueInvitation?,
    enCours: Boolean,
    modifier: Modifier = Modifier,
    onInviter: () -> Unit,
) {
    // Tagged with the contact id, like its invite button below.
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("Contacts.peutEtre.${contact.id}"), verticalAlignment = Alignment.CenterVertically) {
        Initiales(contact)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(destinataire.nom, color = OnBackground, fontSize = 14.sp)
            Text(stringResource(R.string.peut_etre_titre), color = OnSurfaceMuted, fontSize = 12.sp)
        }
        when {
            // Branch order decides what shows. A request in progress shows a spinner even if an
            // earlier issue exists. A failure shows its reason as a button that retries through
            // onInviter. Any other issue shows the already-invited label, and with no issue the
            // invite button appears.
            enCours -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            issue is IssueInvitation.Echec -> TextButton(onClick = onInviter) { Text(issue.raison, color = Error, fontSize = 12.sp) }
            issue != null -> Text(stringResource(R.string.selecteur_deja_invite), color = TogezerMint, fontSize = 12.sp)
            else -> TextButton(onClick = onInviter, modifier = Modifier.testTag("Contacts.btn.peutEtre.${contact.id}")) {
                Text(stringResource(R.string.panneau_bande_action_inviter), color = TogezerMint)
            }
        }
    }
}
