/*
 * Compose pieces for invitations received in the inbox: the invitation text, the reply buttons, an
 * already-answered entry, links to the opened event, the outcome banner, the filter for pending
 * invitations and the section that lists them. Shared state is read from flows:
 * InvitationsRecues.enCours (pending reply per message id), issue, demandeRejoindre and retirees,
 * plus InboxEnDirect.messages. Collecting these as state makes each composable recompose when they
 * change. Buttons hand clicks to InvitationsRecues.repondre or changerReponse along with an
 * origine string. The banner and the join dialog are shown only in the view whose origine matches,
 * and the section passes "cloche" for both.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import fr.fendaro.togezer.data.potes.EntreesInbox
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.data.potes.InboxEnDirect
import fr.fendaro.togezer.data.potes.InvitationsRecues
import fr.fendaro.togezer.data.potes.IssueInvitation
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.data.potes.ReponseInvitation
import fr.fendaro.togezer.data.potes.ReponseProposee
import fr.fendaro.togezer.data.potes.ReponsesInvitation
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.features.trouvable.DemandeTelephoneDialog
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight

/**
 * Texte d'une invitation reçue, formé du nom de l'invitant (à défaut celui de
 * l'expéditeur, ou « quelqu'un ») et du contexte ; sans contexte, le corps du
 * message tel quel.
 */
@Composable
fun texteInvitation(message: FirestoreInboxMessage): String {
    // A null or blank contextName returns the raw body at once, before any name lookup or string
    // resource is used.
    val bande = message.contextName?.takeIf { it.isNotBlank() }
        ?: return message.body

    // Prefers inviterName, then fromName, each only if not blank; for example inviterName "" and
    // fromName "Léa" give "Léa", and two blank names give null.
    val qui = message.inviterName?.takeIf { it.isNotBlank() } ?: message.fromName.takeIf { it.isNotBlank() }
    // With no usable name, the localized fallback for "someone" is used.
    val nom = qui ?: stringResource(R.string.inbox_invitation_quelquun)

    // Only a contextType of exactly "event" picks the event template; any other value, null
    // included, gets the band template.
    val modele = when (message.contextType) {
        "event" -> R.string.inbox_invitation_texte_evenement
        else -> R.string.inbox_invitation_texte_bande
    }
    // The template is given the name first and the context name second, so both templates must
    // take their arguments in that order.
    return stringResource(modele, nom, bande)
}

/**
 * Les boutons de réponse d'une invitation reçue. Ils sont désactivés tant
 * qu'une réponse est en cours d'envoi ; le bouton concerné montre alors un
 * indicateur de progression.
 */
@Composable
fun InvitationRecueBoutons(
    message: FirestoreInboxMessage,
    origine: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The map value for this message id is the ReponseProposee being sent, or null when nothing is
    // pending for it.
    val enCours = InvitationsRecues.enCours.collectAsState().value[message.id]

    // Les boutons passent à la ligne quand l'écran est étroit : « Je viens » reste à portée.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Which buttons appear, and in what order, comes from ReponsesInvitation.proposees for the
        // context type.
        ReponsesInvitation.proposees(message.contextType).forEach { proposee ->
            val positive = proposee == ReponseProposee.ACCEPTER
            val maybe = proposee == ReponseProposee.PEUT_ETRE
            // True only when no reply is pending for this message, so every button is disabled
            // while any one of them is being sent, not just the one clicked.
            val travail = enCours == null
            // Tags use accept/maybe/decline plus the message id, so each button is unique across
            // several cards; EntreeReponseDonnee uses yes/maybe/no instead.
            val tagReponse = when (proposee) {
                ReponseProposee.ACCEPTER -> "accept"
                ReponseProposee.PEUT_ETRE -> "maybe"
                ReponseProposee.REFUSER -> "decline"
            }

            // The origine passed here is the same kind of string that InvitationReponseBandeau and
            // bandeauInvitationVisible compare against.
            Button(
                onClick = { InvitationsRecues.repondre(context, message, proposee, origine) },
                enabled = travail,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                colors = when {
                    // Colors are checked in order: accept, then maybe, then everything else, which
                    // is refuse. A disabled accept keeps its dark content and halves the mint
                    // background.
                    positive -> ButtonDefaults.buttonColors(
                        containerColor = TogezerMint,
                        contentColor = TogezerNight,
                        disabledContainerColor = TogezerMint.copy(alpha = 0.5f),
                        disabledContentColor = TogezerNight,
                    )
                    maybe -> ButtonDefaults.buttonColors(
                        containerColor = TogezerGold.copy(alpha = 0.15f),
                        contentColor = TogezerGold,
                        disabledContainerColor = TogezerGold.copy(alpha = 0.07f),
                        disabledContentColor = TogezerGold.copy(alpha = 0.5f),
                    )
                    else -> ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.10f),
                        contentColor = Color.White,
                        disabledContainerColor = Color.White.copy(alpha = 0.05f),
                        disabledContentColor = Color.White.copy(alpha = 0.5f),
                    )
                },
                modifier = Modifier.testTag("InvitationRecueBoutons.btn.$tagReponse.${message.id}"),
            ) {
                // The spinner replaces the icon only on the button whose reply is pending; the
                // other buttons keep their icons but are disabled.
                if (enCours == proposee) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        strokeWidth = 2.dp,
                        color = when {
                            // The spinner takes the same color as that button's content, so it
                            // stays readable on each background.
                            positive -> TogezerNight
                            maybe -> TogezerGold
                            else -> Color.White
                        },
                    )
                } else {
                    Icon(
                        when (proposee) {
                            ReponseProposee.ACCEPTER -> Icons.Default.Check
                            ReponseProposee.PEUT_ETRE -> Icons.Default.QuestionMark
                            ReponseProposee.REFUSER -> Icons.Default.Close
                        },
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                }
                // The spacer is present in both branches, so the gap before the label stays the
                // same while the spinner is shown.
                Spacer(Modifier.width(6.dp))
                // The label depends on the context type as well as the choice, so the same
                // ReponseProposee can read differently for an event and a band.
                Text(
                    text = stringResource(ReponsesInvitation.libelle(message.contextType, proposee)),
                    fontSize = 12.sp,
                    fontWeight = if (positive) FontWeight.ExtraBold else FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Une invitation à laquelle on a déjà répondu : un lien vers l'événement s'il
 * y en a un, et, quand c'est permis, les boutons pour changer sa réponse.
 */
@Composable
fun EntreeReponseDonnee(
    message: FirestoreInboxMessage,
    origine: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Same pending map as in InvitationRecueBoutons; a reply under way for this message disables
    // all the change buttons.
    val enCours = InvitationsRecues.enCours.collectAsState().value[message.id]
    // The stored reply is mapped to a ReponseProposee; if it yields null, no button is marked as
    // chosen, because a proposed reply never equals null.
    val reponse = ReponsesInvitation.depuisValeur(message.reponse)

    // Null when the message has no event to open; in that case the link below is left out.
    val evenement = EntreesInbox.evenementOuvert(message)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (evenement != null) {
            // The click is routed through OuverturesDemandees rather than navigating directly from
            // here.
            TextButton(
                onClick = { OuverturesDemandees.ouvrirEvenement(evenement) },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                modifier = Modifier.testTag("EntreeReponseDonnee.btn.evenement.${message.id}"),
            ) {
                Text(
                    text = stringResource(R.string.inbox_reponse_voir_evenement) + " →",
                    color = TogezerMint,
                    fontSize = 12.sp,
                )
            }
        }

        // The change buttons and their heading appear only when EntreesInbox allows it; otherwise
        // the column holds at most the event link, and it can be empty.
        if (EntreesInbox.peutChangerSaReponse(message)) {
            Text(
                text = stringResource(R.string.inbox_reponse_changer),
                color = OnSurfaceMuted.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.6.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // La réponse déjà donnée reste affichée, mais désactivée.
                ReponsesInvitation.proposees(message.contextType).forEach { proposee ->
                    val choisie = proposee == reponse
                    val tagReponse = when (proposee) {
                        ReponseProposee.ACCEPTER -> "yes"
                        ReponseProposee.PEUT_ETRE -> "maybe"
                        ReponseProposee.REFUSER -> "no"
                    }

                    // changerReponse is called, not repondre. A button is enabled only when
                    // nothing is pending and it is not the current reply. The chosen one uses the
                    // same mint colors in its enabled and disabled slots, so it still looks
                    // selected while disabled.
                    Button(
                        onClick = { InvitationsRecues.changerReponse(context, message, proposee, origine) },
                        enabled = enCours == null && !choisie,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (choisie) TogezerMint.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.10f),
                            contentColor = if (choisie) TogezerMint else Color.White,
                            disabledContainerColor = if (choisie) TogezerMint.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.05f),
                            disabledContentColor = if (choisie) TogezerMint else Color.White.copy(alpha = 0.5f),
                        ),
                        modifier = Modifier.testTag("EntreeReponseDonnee.btn.$tagReponse.${message.id}"),
                    ) {
                        // There is no icon here, so the spinner takes the label's place and the
                        // button can change width while the reply is sent.
                        if (enCours == proposee) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(12.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                        } else {
                            Text(
                                text = stringResource(ReponsesInvitation.libelle(message.contextType, proposee)),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Lien vers l'événement ouvert, pour voir les réponses reçues ; rien sans
 *  événement. */
@Composable
fun EntreeReponsesRecues(
    message: FirestoreInboxMessage,
    modifier: Modifier = Modifier,
) {
    // Without an event to open, nothing is drawn at all.
    val evenement = EntreesInbox.evenementOuvert(message) ?: return

    TextButton(
        onClick = { OuverturesDemandees.ouvrirEvenement(evenement) },
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        modifier = modifier.testTag("EntreeReponsesRecues.btn.evenement.${message.id}"),
    ) {
        Text(
            text = stringResource(R.string.inbox_reponses_voir) + " →",
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 12.sp,
        )
    }
}

/**
 * Le bandeau d'issue d'une réponse à une invitation, affiché seulement pour
 * l'origine d'où la réponse a été donnée, puis la demande de téléphone pour
 * rejoindre quand elle vise cette même origine.
 */
@Composable
fun InvitationReponseBandeau(origine: String, modifier: Modifier = Modifier) {
    // The outcome is kept only if it was produced from this origine and has non-blank text;
    // otherwise the banner row is skipped.
    val invitation = InvitationsRecues.issue.collectAsState().value
        ?.takeIf { it.origine == origine && it.texte.isNotBlank() }

    invitation?.let { InvitationReponseLigne(it, modifier) }

    // demandeRejoindre holds an origine string, and the phone dialog opens only in the view whose
    // origine equals it. It is independent of the outcome row, so both can show at once.
    InvitationsRecues.demandeRejoindre.collectAsState().value
        ?.takeIf { it == origine }
        ?.let {
            // Closing the dialog is handed to InvitationsRecues.fermerDemandeRejoindre; this
            // composable keeps no state of its own.
            DemandeTelephoneDialog(
                invite = stringResource(R.string.demande_tel_rejoindre),
                cle = Demandes.Cle.REJOINDRE,
                onFermer = { InvitationsRecues.fermerDemandeRejoindre() },
            )
        }
}

/**
 * Les invitations reçues qui attendent encore une réponse, sans celles qui ont
 * été retirées.
 */
@Composable
fun invitationsEnAttente(): List<FirestoreInboxMessage> {
    // Both flows are read here, so the list is recomputed when either the messages or the set of
    // withdrawn invitations changes.
    val messages = InboxEnDirect.messages.collectAsState().value
    val retirees = InvitationsRecues.retirees.collectAsState().value
    return messages.filter {
        // A message stays only if it still awaits a reply and IssueInvitation does not count it as
        // withdrawn against the current set.
        it.invitationARepondre && !IssueInvitation.estRetiree(it, retirees)
    }
}

/**
 * La section entière : le bandeau d'issue de la cloche, puis chaque invitation
 * en attente avec son texte et ses boutons de réponse.
 */
@Composable
fun InvitationsEnAttenteSection(
    enAttente: List<FirestoreInboxMessage>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The banner comes first and is rendered even when no invitation is pending, so an outcome
        // can still be seen after the last card disappears.
        InvitationReponseBandeau("cloche")

        // The heading shows only when there is at least one pending invitation.
        if (enAttente.isNotEmpty()) {
            Text(
                text = stringResource(R.string.inbox_invitations_en_attente),
                color = OnSurfaceMuted.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.6.sp,
            )
        }

        enAttente.forEach { message ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(SurfaceDark)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The emoji is placed before the text, taken straight from the message.
                    Text(text = message.emoji, fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = texteInvitation(message),
                        color = OnBackground,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // The 28 dp start padding matches the 18 sp emoji plus the 10 dp spacer at default
                // font scale, so the buttons line up under the text. "cloche" is the same origine
                // the banner above uses.
                InvitationRecueBoutons(
                    message = message,
                    origine = "cloche",
                    modifier = Modifier.padding(start = 28.dp),
                )
            }
        }
    }
}

/** True quand le bandeau a un contenu à montrer à cette vue. */
@Composable
fun bandeauInvitationVisible(origine: String): Boolean {
    val issue = InvitationsRecues.issue.collectAsState().value
    val demande = InvitationsRecues.demandeRejoindre.collectAsState().value
    // True when the outcome's origine matches, even if its text is blank, or when the join request
    // targets this origine. Unlike InvitationReponseBandeau, it does not check the text.
    return (issue?.origine == origine) || demande == origine
}

/**
 * One outcome row: an icon and color chosen by the outcome kind, then the outcome text.
 */
@Composable
private fun InvitationReponseLigne(
    invitation: ReponseInvitation,
    modifier: Modifier = Modifier,
) {
    // The when covers all three kinds: joined is mint with a check, refused is dimmed white with a
    // cross, and error is gold with a warning.
    val (icone, couleur) = when (invitation.issue.genre) {
        IssueInvitation.Genre.REJOINT -> Icons.Default.CheckCircle to TogezerMint
        IssueInvitation.Genre.REFUSEE -> Icons.Default.Close to Color.White.copy(alpha = 0.5f)
        IssueInvitation.Genre.ERREUR -> Icons.Default.Warning to TogezerGold
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the icon takes the kind's color; the text is always white.
        Icon(icone, contentDescription = null, tint = couleur, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = invitation.texte,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
