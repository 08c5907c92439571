/*
 * Shows one inbox answer message in a modal bottom sheet. The sheet has a header with an icon and
 * a title, an optional context line, the respondents and their answers, an optional body, and a
 * button that depends on the message's context. The context is computed once from the message and
 * decides both the header icon and which button appears. The composable keeps no state of its own.
 * It hands dismissal and navigation back to the caller through its lambdas.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.CategorieReponse
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

/**
 * Bottom-sheet ouvert au tap sur une carte de réponse.
 *
 * La carte affiche :
 *   - le titre, et le contexte éventuel du message
 *   - la liste des répondants (avatar + nom + réponse)
 *   - body optionnel
 *   - CTA pour ouvrir l'événement ou la bande source
 */
@Composable
fun DetailCarteReponse(
    message: FirestoreInboxMessage,
    titre: String,
    onOuvrirEvenement: (String) -> Unit,
    onOuvrirBande: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is derived once per composition and read in two places, the icon and the final
    // button, so the two always agree. For Evenement and Bande it also supplies the id passed to
    // the navigation callbacks.
    val carte = ContexteDeLaCarte.de(message)
    // Dismissal is only reported through onDismiss. Whether the sheet stays on screen depends on
    // the caller no longer composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("DetailCarteReponse.screen.main"),
        containerColor = BackgroundDark,
    ) {
        // The two padding calls stack. Every side gets 20dp, and the bottom gets another 24dp on
        // top of that, for 44dp in total.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .padding(bottom = 24.dp),
        ) {
            // Header : icône + titre.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is a 44dp circular badge filled with the brand violet at 18% alpha, with
                // the icon centred inside it.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(TogezerViolet.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null contentDescription marks the icon as decorative, so accessibility
                    // services read only the title beside it.
                    Icon(
                        // Bande → icône "Group" ; événement (ou aucun) → "CalendarMonth".
                        imageVector = if (carte is ContexteDeLaCarte.Bande) Icons.Filled.Group else Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = TogezerViolet,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // With weight(1f), the text column takes whatever row width is left after the 44dp
                // badge and the 14dp spacer. A long title therefore wraps inside the row instead
                // of pushing past it.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = titre,
                        modifier = Modifier.testTag("DetailCarteReponse.txt.titre"),
                        color = OnBackground,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    val context = message.contextName
                    // isNullOrBlank rejects both null and whitespace-only values. In either case
                    // neither the 2dp gap nor the muted context line is emitted.
                    if (!context.isNullOrBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = context,
                            color = OnSurfaceMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Liste des répondants.
            if (message.repondants.isNotEmpty()) {
                // The section label and its spacing are shown only when the list has at least one
                // respondent. With an empty list the whole section is skipped.
                Spacer(Modifier.height(18.dp))
                Text(
                    text = stringResource(R.string.carte_reponse_titre_repondants),
                    color = OnSurfaceMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                // One row is drawn per respondent, in list order. Each row's test tag includes the
                // respondent's uid.
                for (retour in message.repondants) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .testTag("DetailCarteReponse.row.repondant.${retour.uid}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarUID(retour.uid, retour.nom, 28.dp, TogezerViolet)
                        Spacer(Modifier.width(10.dp))
                        // A blank name falls back to the generic unnamed-member string. The colour
                        // below tests the raw name, not nomDisplay. For example, nom = " " shows
                        // the fallback label in OnSurfaceMuted, while a real name shows in
                        // OnBackground.
                        val nomDisplay = retour.nom.ifBlank {
                            stringResource(R.string.panneau_bande_membre_sans_nom)
                        }
                        Text(
                            text = nomDisplay,
                            color = if (retour.nom.isBlank()) OnSurfaceMuted else OnBackground,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // This weighted spacer takes the free width in the row, which pushes the
                        // answer label to the trailing edge.
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = when (retour.reponse) {
                                CategorieReponse.OUI -> stringResource(R.string.carte_reponse_oui)
                                CategorieReponse.PEUT_ETRE -> stringResource(R.string.carte_reponse_peut_etre)
                                CategorieReponse.REFUS -> stringResource(R.string.carte_reponse_refus)
                                else -> ""
                            },
                            color = OnSurfaceMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Body éventuel.
            val body = message.body
            // Like the context line, a null or whitespace-only body shows nothing, not even its
            // 14dp gap.
            if (!body.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = body,
                    color = OnSurfaceMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // CTA dynamique selon ContexteDeLaCarte :
            //   - Evenement → bouton vers l'événement.
            //   - Bande → bouton vers la bande.
            //   - Aucun → pas de CTA.
            when (carte) {
                is ContexteDeLaCarte.Evenement -> {
                    Spacer(Modifier.height(18.dp))
                    // The click only forwards the event id to the caller. The sheet does not close
                    // itself here, so any dismissal comes from the caller.
                    TextButton(
                        onClick = { onOuvrirEvenement(carte.id) },
                        modifier = Modifier.testTag("DetailCarteReponse.btn.evenement"),
                    ) {
                        Text(stringResource(R.string.carte_reponse_ouvrir_event))
                    }
                }
                is ContexteDeLaCarte.Bande -> {
                    Spacer(Modifier.height(18.dp))
                    // This button works like the event button but forwards the band id through
                    // onOuvrirBande.
                    TextButton(
                        onClick = { onOuvrirBande(carte.id) },
                        modifier = Modifier.testTag("DetailCarteReponse.btn.bande"),
                        content = {
                            Text("Ouvrir la bande")
                        },
                    )
                }
                // With no context there is no button, only a 4dp gap that closes the column.
                ContexteDeLaCarte.Aucun -> {
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
