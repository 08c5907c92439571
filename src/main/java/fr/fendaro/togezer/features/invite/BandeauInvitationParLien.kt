/*
 * Shows a top banner that follows the shared InvitationParLien.etat flow. Each state becomes a
 * pair of texts: a bold main line and an optional dimmer second line. A row then shows a spinner
 * or an icon, those texts, and sometimes a close action. The banner only reads the state. Its one
 * write is the close tap, which calls InvitationParLien.fermer().
 */
package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.invite.InvitationParLien
import fr.fendaro.togezer.data.potes.IssueInvitation
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerViolet

/**
 * Bandeau de retour d'une invitation reçue par lien. Décrit l'invitation
 * (et son contexte, bande ou évènement) selon que l'utilisateur est connecté
 * ou non, affiche un indicateur pendant le traitement, puis le résultat,
 * que l'utilisateur peut fermer.
 */
@Composable
fun BandeauInvitationParLien(connecte: Boolean) {
    // collectAsState redraws the banner each time the shared flow emits a new state.
    val etat by InvitationParLien.etat.collectAsState()
    // contenu is a pair of main text and secondary text; the secondary text is null for EnCours
    // and Resultat, so only Contexte gets a second line.
    val contenu = when (val courant = etat) {
        // The return leaves the composable itself, so nothing is drawn while the state is Aucune,
        // not even the padded Box.
        InvitationParLien.Etat.Aucune -> return
        InvitationParLien.Etat.EnCours ->
            stringResource(R.string.invitation_lien_en_cours) to null
        is InvitationParLien.Etat.Contexte -> {
            // A null inviter is replaced by the generic "someone" string before it goes into any
            // message.
            val invitant = courant.invitant
                ?: stringResource(R.string.inbox_invitation_quelquun)
            // A null or blank name picks the wording with no context; otherwise a type of "event"
            // picks the event wording, and any other type, null included, picks the band wording.
            val texte = if (courant.nom.isNullOrBlank()) {
                stringResource(R.string.invitation_lien_sans_contexte, invitant)
            } else if (courant.type == "event") {
                stringResource(R.string.inbox_invitation_texte_evenement, invitant, courant.nom)
            } else {
                stringResource(R.string.inbox_invitation_texte_bande, invitant, courant.nom)
            }
            when {
                // The branch order matters: a cancelled invitation shows the cancelled note even
                // for a signed-in user, so annulee=true with connecte=true gives the cancelled
                // note, not the in-progress one.
                courant.annulee -> texte to stringResource(R.string.inbox_invitation_annulee)
                // Signed-in users see the in-progress note; signed-out users get the sign-in
                // prompt instead.
                connecte -> texte to stringResource(R.string.invitation_lien_en_cours)
                else -> texte to stringResource(R.string.invitation_lien_connexion)
            }
        }
        is InvitationParLien.Etat.Resultat -> courant.texte to null
    }
    // The spinner appears only in EnCours, and the close action only in Resultat, so a Contexte
    // banner cannot be closed from here.
    val enCours = etat is InvitationParLien.Etat.EnCours
    val peutFermer = etat is InvitationParLien.Etat.Resultat
    val resultat = etat as? InvitationParLien.Etat.Resultat
    // The warning icon appears only for a Resultat whose issue genre is ERREUR; every other state,
    // Contexte included, gets the envelope.
    val icone = if (resultat?.issue?.genre == IssueInvitation.Genre.ERREUR) "⚠️" else "✉️"
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(TogezerNight.copy(alpha = 0.97f))
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (enCours) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = TogezerViolet,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(icone, fontSize = 20.sp)
            }
            // weight(1f) gives the text column all the width left over, which keeps the close
            // action pinned to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    contenu.first,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                contenu.second?.let { secondaire ->
                    Text(
                        secondaire,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                    )
                }
            }
            if (peutFermer) {
                Text(
                    text = stringResource(R.string.close),
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { InvitationParLien.fermer() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = TogezerViolet,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
