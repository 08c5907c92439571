/*
 * Shows a group's pending invitations in a bottom sheet and lets the user withdraw one after a
 * confirmation dialog. Four pieces of remembered state drive it: keys already withdrawn, keys
 * whose withdrawal is still running, the invitation awaiting confirmation, and the latest feedback
 * text. Confirming launches InvitationsEnAttente.annuler in the composition's coroutine scope,
 * then updates those sets and shows the returned text for four seconds. libelleCanal turns an
 * invitation's channel code into an optional subtitle for its row.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.InvitationEnAttente
import fr.fendaro.togezer.data.potes.InvitationsEnAttente
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Liste les invitations en attente d'une bande ; « Retirer » demande une
// confirmation avant d'annuler l'invitation.
@Composable
fun InvitationsEnAttenteSheet(bande: BandeUI, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Hides withdrawn rows locally, because bande.pendingInvites is never modified here; the set
    // lives only as long as the sheet stays in composition.
    var retirees by remember { mutableStateOf(setOf<String>()) }
    var enCours by remember { mutableStateOf(setOf<String>()) }
    var aConfirmer by remember { mutableStateOf<InvitationEnAttente?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition, for example three pending invites with one key in
    // retirees leaves two rows.
    val attentes = bande.pendingInvites.filter { it.cle !in retirees }

    // The dialog appears whenever aConfirmer is non-null; dismissing it or pressing cancel only
    // clears it and makes no call.
    aConfirmer?.let { cible ->
        AlertDialog(
            onDismissRequest = { aConfirmer = null },
            title = { Text(stringResource(R.string.bande_invitation_retirer_titre, cible.nom),
                color = OnBackground) },
            text = {
                Text(stringResource(R.string.bande_invitation_retirer_message),
                    style = MaterialTheme.typography.bodyMedium, color = OnSurfaceMuted)
            },
            confirmButton = {
                TextButton(onClick = {
                    aConfirmer = null
                    enCours = enCours + cible.cle
                    scope.launch {
                        // aConfirmer is cleared and the key is added to enCours before the launch,
                        // so the dialog closes and the row's spinner shows at once. The call
                        // returns a pair: an outcome whose retiree flag decides whether the row is
                        // hidden, and a text that is shown in every case.
                        val (issue, texte) = InvitationsEnAttente.annuler(context, bande.id, cible)
                        // The key leaves enCours whether or not the withdrawal succeeded, so after
                        // a failure the row gets its button back.
                        enCours = enCours - cible.cle
                        // Only a successful withdrawal hides the row; otherwise it stays listed
                        // with the returned text shown above.
                        if (issue.retiree) retirees = retirees + cible.cle
                        message = texte
                        // Keeps the feedback visible for 4000 ms; a newer confirmation that sets
                        // its own text in the meantime keeps that text on screen.
                        delay(4000)
                        // Efface le message s'il n'a pas été remplacé entre-temps.
                        if (message == texte) message = null
                    }
                }, modifier = Modifier.testTag("InvitationsEnAttenteSheet.btn.confirmerRetrait")) {
                    Text(stringResource(R.string.bande_invitation_retirer_confirmer),
                        color = Error, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { aConfirmer = null }) {
                    Text(stringResource(R.string.cancel), color = OnSurfaceMuted)
                }
            },
            containerColor = SurfaceDark,
        )
    }

    // Closing the sheet only calls onDismiss; the caller must stop showing this composable for it
    // to disappear.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = SurfaceDark,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.bande_invitations_en_attente_titre, bande.name),
                color = OnBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            // A single message slot shared by all rows; it shows the text of the most recent
            // withdrawal to finish.
            message?.let {
                Text(it, fontSize = 13.sp, color = Color.White.copy(alpha = 0.85f),
                    fontWeight = FontWeight.SemiBold)
            }
            // Also reached once every invitation has been withdrawn during this session, not only
            // when the group had none.
            if (attentes.isEmpty()) {
                Text(stringResource(R.string.bande_invitations_aucune),
                    fontSize = 13.sp, color = OnSurfaceMuted)
            }
            attentes.forEach { attente ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No uid is passed, so the avatar can rely only on the invitee's known name.
                    AvatarUID(uid = null, nomConnu = attente.nom, taille = 32.dp, couleur = TogezerGold)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank or whitespace-only name falls back to the unknown-name string.
                        Text(attente.nom.ifBlank { stringResource(R.string.selecteur_nom_inconnu) },
                            color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // A null or unrecognised channel yields no subtitle line at all.
                        libelleCanal(attente.canal)?.let {
                            Text(it, fontSize = 12.sp, color = Color.White.copy(alpha = 0.6f))
                        }
                    }
                    // Swapping the button for a spinner blocks a second withdrawal of the same
                    // invitation while its call runs; other rows stay usable.
                    if (attente.cle in enCours) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp, color = Error)
                    } else {
                        // The tap only stores the invitation for confirmation; the cancellation
                        // call happens in the dialog.
                        TextButton(
                            onClick = { aConfirmer = attente },
                            modifier = Modifier.testTag("InvitationsEnAttenteSheet.btn.retirer"),
                        ) {
                            Text(stringResource(R.string.bande_invitation_retirer), fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Maps the four known channel codes to labels; any other value, null included, returns null. It is
 * composable only because stringResource must be read during composition.
 */
@Composable
private fun libelleCanal(canal: String?): String? = when (canal) {
    "sms" -> stringResource(R.string.bande_invitation_canal_sms)
    "email" -> stringResource(R.string.bande_invitation_canal_email)
    "link" -> stringResource(R.string.bande_invitation_canal_lien)
    "inapp" -> stringResource(R.string.bande_invitation_canal_app)
    else -> null
}
