/*
 * Shows a card at the top of the screen for a group invitation link, driven by the state that
 * RejoindreBandeParLien exposes. The card only reads that state and sends the user's actions back
 * through RejoindreBandeParLien.rejoindre and RejoindreBandeParLien.fermer, both of which receive
 * the Context. It redraws whenever the state changes. Carte gives every branch the same frame,
 * Fermer adds the dismiss button, and texteIssue turns each join outcome into a string resource.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.bandes.IssueRejoindreBande
import fr.fendaro.togezer.data.bandes.RejoindreBandeParLien
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerViolet

/**
 * Carte du lien d'invitation vers une bande, pilotée par [RejoindreBandeParLien.etat] :
 *  - **Lecture** → « vérification… » ;
 *  - **Ou** → carte d'aperçu (nom, emoji, membres, qui invite, statut actif/fermé) + Rejoindre
 *    (si connecté) + Fermer ;
 *  - **Resultat** → issue (membre / demande envoyée / motif) + Fermer.
 * Ne s'affiche pas à l'état Aucun.
 */
@Composable
fun CarteLienBande(connecte: Boolean) {
    val ctx = LocalContext.current
    // collectAsState with no initial value reads the current value of a StateFlow, so each state
    // set by rejoindre or fermer redraws this card.
    val etat by RejoindreBandeParLien.etat.collectAsState()
    // The state is bound to the local e so that each `is` branch can smart cast it; a delegated
    // property like etat cannot be smart cast, and without this binding e.issue, e.info and
    // e.enVol would be out of reach.
    when (val e = etat) {
        // Aucun draws nothing, so no Carte and no status bar padding take space.
        RejoindreBandeParLien.Etat.Aucun -> Unit
        RejoindreBandeParLien.Etat.Lecture -> Carte { Text(stringResource(R.string.bande_lien_verification), color = Color.White, fontSize = 15.sp) }
        is RejoindreBandeParLien.Etat.Resultat -> Carte {
            Text(texteIssue(e.issue, e.nom), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Fermer(ctx)
        }
        is RejoindreBandeParLien.Etat.Ou -> Carte {
            val i = e.info
            // vivant picks between the full preview of an open link and the closed-link message
            // with its optional reason.
            if (i.etat.vivant) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(44.dp).clip(CircleShape).background(TogezerViolet.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) { Text(i.emoji ?: "\uD83D\uDC65", fontSize = 22.sp) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            i.nom?.takeIf { it.isNotBlank() } ?: stringResource(R.string.bande_lien_sans_nom),
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            pluralStringResource(R.plurals.bande_membres, i.membres, i.membres),
                            color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
                        )
                    }
                }
                // The "invited by" line and its spacer appear only when invitePar is non-null.
                i.invitePar?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.bande_lien_invite_par, it), color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
                }
                if (i.validationRequise) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.bande_lien_validation_requise), color = TogezerMint, fontSize = 12.sp)
                }
                Spacer(Modifier.height(12.dp))
                // Without a session, the join button is replaced by a notice, so rejoindre cannot
                // be triggered from this card.
                if (connecte) {
                    Button(
                        onClick = { RejoindreBandeParLien.rejoindre(ctx) },
                        enabled = !e.enVol,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                    ) {
                        if (e.enVol) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(stringResource(R.string.bande_lien_rejoindre), fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    Text(stringResource(R.string.bande_lien_compte_requis), color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
                }
            } else {
                Text(stringResource(R.string.bande_lien_ferme), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // motif is used as a string resource id; when it is null, the reason line and its
                // spacer are skipped.
                i.etat.motif?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(it), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                }
            }
            // Fermer comes after both the open and the closed branch, so an Ou card can always be
            // dismissed.
            Fermer(ctx)
        }
    }
}

@Composable
private fun texteIssue(issue: IssueRejoindreBande, nom: String?): String = when (issue) {
    // The when is used as an expression, so it must cover every IssueRejoindreBande value; a new
    // value will not compile until it has a string here. MEMBRE puts the group name in the text
    // when it is known.
    IssueRejoindreBande.MEMBRE -> nom?.let { stringResource(R.string.bande_lien_rejointe, it) } ?: stringResource(R.string.bande_lien_rejointe_sans_nom)
    IssueRejoindreBande.ATTENTE -> stringResource(R.string.bande_lien_demande_envoyee)
    // SESSION and RESEAU reuse the inbox invitation strings rather than link-specific ones.
    IssueRejoindreBande.SESSION -> stringResource(R.string.inbox_invitation_session)
    IssueRejoindreBande.RESEAU -> stringResource(R.string.inbox_invitation_reseau)
    IssueRejoindreBande.REVOQUE -> stringResource(R.string.bande_lien_motif_revoque)
    IssueRejoindreBande.EXPIRE -> stringResource(R.string.bande_lien_motif_expire)
    IssueRejoindreBande.PLAFOND -> stringResource(R.string.bande_lien_motif_plafond)
    IssueRejoindreBande.INACTIVE -> stringResource(R.string.bande_lien_motif_inactive)
    IssueRejoindreBande.INCONNU -> stringResource(R.string.bande_lien_motif_inconnu)
    IssueRejoindreBande.ECHEC -> stringResource(R.string.bande_lien_echec)
}

@Composable
private fun Fermer(ctx: Context) {
    // Arrangement.End pushes the close button to the right edge of the card.
    Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
        TextButton(onClick = { RejoindreBandeParLien.fermer(ctx) }) { Text(stringResource(R.string.close)) }
    }
}

@Composable
private fun Carte(contenu: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // statusBarsPadding keeps the card below the status bar before the 12dp outer margin is added.
    Box(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clipping comes before the background so the rounded corners also trim it, and the
        // padding that follows is inner spacing inside the tinted area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(TogezerNight.copy(alpha = 0.97f))
                .padding(16.dp),
            content = contenu,
        )
    }
}
