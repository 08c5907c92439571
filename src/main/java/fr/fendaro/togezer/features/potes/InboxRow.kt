/*
 * Turns inbox messages into InboxUI rows and draws them. The mapping formats createdAt as
 * day/month hour:minute, or an empty string when it is missing. It keeps the message as invitation
 * only when its display kind is not ordinary, and as dissolution only when DissolutionBande offers
 * gestures for it. InboxRow takes an explicit Composer and change mask and calls ligneInbox
 * through its ComposableLambda form with them. Each row shows a header, then the reply widgets
 * chosen by EntreesInbox.affichage, the dissolution buttons and, for reply cards, a detail dialog
 * opened by tapping the header.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.bandes.DissolutionBande
import fr.fendaro.togezer.data.potes.AffichageEntree
import fr.fendaro.togezer.data.potes.EntreesInbox
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint

/** Entrée de l'inbox vue dans l'onglet : les invitations y reçoivent leurs boutons de réponse. */
fun FirestoreInboxMessage.enInboxUI(): InboxUI = InboxUI(
    id = id, title = title, subtitle = body,
    time = createdAt?.toDate()?.let { java.text.SimpleDateFormat("dd/MM HH:mm").format(it) } ?: "",
    isUnread = !read, emoji = emoji, type = type,
    invitation = takeIf { EntreesInbox.affichage(it) != AffichageEntree.ORDINAIRE },
    dissolution = takeIf { DissolutionBande.gestes(type, actionable, contextId) != null },
)

/**
 * Ligne de l'inbox, sous la forme appelée par le code Compose abaissé des listes
 * (`InboxRow(inbox, onEffacer, composer, changed, default)`) : elle rend [ligneInbox].
 */
@Suppress("UNUSED_PARAMETER")
fun InboxRow(inbox: InboxUI, onEffacer: () -> Unit, composer: Composer, changed: Int, default: Int) =
    (ligneInbox as ComposableLambda).invoke(inbox, onEffacer, composer, changed)

/**
 * The display kind is computed several times from the same invitation. The header text and the
 * widgets under it are chosen separately, so their branches must stay in agreement.
 */
private val ligneInbox: @Composable (InboxUI, () -> Unit) -> Unit = { inbox, onEffacer ->
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .background(SurfaceDark).padding(12.dp).testTag("InboxRow.${inbox.id}"),
    ) {
        // Carte de réponses : son titre dit qui a répondu, et un appui ouvre son détail.
        val carte = inbox.invitation?.takeIf { EntreesInbox.affichage(it) == AffichageEntree.REPONSES_RECUES }
        // Detail dialog flag local to this row; it only has an effect when the entry is a reply
        // card.
        var detail by remember { mutableStateOf(false) }
        // For a reply card the title is rebuilt from the entry to name who answered, with
        // inbox.title passed in as the base text.
        val titreCarte = carte?.let { titreCarteReponse(LocalContext.current, it, inbox.title) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = if (carte != null) Modifier.clickable { detail = true }.testTag("InboxRow.carte.${inbox.id}") else Modifier,
        ) {
            Text(inbox.emoji, fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                val aRepondre = inbox.invitation?.takeIf { EntreesInbox.affichage(it) == AffichageEntree.INVITATION_A_REPONDRE }
                // Title priority is the invitation text for an invitation awaiting an answer, then
                // the reply-card title, then the plain title. Unread entries are drawn in mint.
                Text(
                    aRepondre?.let { texteInvitation(it) } ?: titreCarte ?: inbox.title,
                    color = if (inbox.isUnread) TogezerMint else OnBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                // The subtitle is skipped for an invitation awaiting an answer, whose text already
                // replaces the title, and whenever the subtitle is blank.
                if (aRepondre == null && inbox.subtitle.isNotBlank()) Text(inbox.subtitle, color = OnSurfaceMuted, fontSize = 12.sp)
                Text(inbox.time, color = OnSurfaceMuted.copy(alpha = 0.6f), fontSize = 10.sp)
            }
            // Only removes the entry through onEffacer and does not answer an invitation.
            IconButton(onClick = onEffacer, modifier = Modifier.testTag("InboxRow.effacer.${inbox.id}")) {
                Icon(Icons.Default.Close, contentDescription = null, tint = OnSurfaceMuted)
            }
        }
        inbox.invitation?.let { m ->
            when (EntreesInbox.affichage(m)) {
                AffichageEntree.INVITATION_A_REPONDRE -> InvitationRecueBoutons(m, "inbox", Modifier.padding(start = 28.dp))
                AffichageEntree.REPONSE_DONNEE -> EntreeReponseDonnee(m, "inbox", Modifier.padding(start = 28.dp))
                AffichageEntree.REPONSES_RECUES -> EntreeReponsesRecues(m, Modifier.padding(start = 28.dp))
                AffichageEntree.ORDINAIRE -> Unit
            }
        }
        // Shown independently of the invitation whenever the mapping kept the dissolution.
        inbox.dissolution?.let { DissolutionBandeBoutons(it, Modifier.padding(start = 28.dp)) }
        // Both actions that leave the dialog close it first, then post an open request to
        // OuverturesDemandees for the event or the band.
        if (carte != null && detail) {
            DetailCarteReponse(
                carte, titreCarte ?: inbox.title,
                onOuvrirEvenement = { detail = false; OuverturesDemandees.ouvrirEvenement(it) },
                onOuvrirBande = { detail = false; OuverturesDemandees.ouvrirBande(it) },
                onDismiss = { detail = false },
            )
        }
    }
}
