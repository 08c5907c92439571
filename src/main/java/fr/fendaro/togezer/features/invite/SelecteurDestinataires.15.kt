package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.Warning
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * Actions de la barre d'envoi : « Tout désélectionner » et « Envoyer ».
 */
private fun barreEnvoiToutDeselectionner(modele: SelecteurDestinatairesModele) {
    modele.toutDeselectionner()
}

private fun barreEnvoiEnvoyer(function: ((Any) -> Unit)?, modele: SelecteurDestinatairesModele) {
    // A supplied callback takes over sending: it receives the current selection and the model's
    // own envoyer() is not called.
    if (function != null) {
        function(modele.selectionCourante())
    } else {
        modele.envoyer()
    }
}

// ── Écran de résultats ──────────────────────────────────────────────────────

@Composable
internal fun ResultatsVue(modele: SelecteurDestinatairesModele, onFermer: () -> Unit) {
    val résultats = modele.resultats
    val envoyées = résultats.count { it.reussie }
    // Everything not successful counts as a failure; with an empty result list both counts are
    // zero and the screen shows the "none sent" message.
    val raté = résultats.size - envoyées

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item {
            // The icon and tint depend only on whether at least one invitation went out, not on
            // how many failed: one success among many failures still shows the check mark.
            Icon(
                if (envoyées == 0) Icons.Filled.Warning else Icons.Filled.CheckCircle, null,
                tint = if (envoyées == 0) Warning else TogezerMint,
                modifier = Modifier.size(50.dp)
            )
        }
        item {
            // Exactly one success uses its own singular string; two or more use the plural string
            // with the count as its argument.
            val accroche = when (envoyées) {
                0 -> stringResource(R.string.selecteur_resultats_aucune)
                1 -> stringResource(R.string.selecteur_resultats_envoyee_1)
                else -> stringResource(R.string.selecteur_resultats_envoyees_n, envoyées)
            }
            // The failure count is appended only for a mixed outcome; when nothing went out, the
            // "none sent" hook already says it all, and with no failures there is nothing to add.
            Text(
                if (envoyées > 0 && raté > 0)
                    accroche + " · " + stringResource(R.string.selecteur_resultats_echecs_n, raté)
                else accroche,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                color = OnBackground,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("SelecteurDestinataires.lbl.bilan")
            )
        }
        // The context note explains what happens next for sent invitations, so it is hidden when
        // nothing was sent.
        if (envoyées > 0) {
            item {
                Text(
                    when (modele.contexte) {
                        is ContexteInvitation.Bande -> stringResource(R.string.selecteur_resultats_note_bande)
                        is ContexteInvitation.Evenement -> stringResource(R.string.selecteur_resultats_note_evenement)
                        ContexteInvitation.Parrainage -> stringResource(R.string.selecteur_resultats_note_parrainage)
                    },
                    fontSize = 12.sp,
                    color = OnSurfaceMuted,
                    textAlign = TextAlign.Center
                )
            }
        }

        items(
            count = résultats.size,
            key = { i -> "r." + résultats[i].destinataire.id },
            itemContent = { i ->
                val résultat = résultats[i]
                CarteRésultat(résultat)
            }
        )

        // The retry button appears only while failures remain, and its label carries the number of
        // recipients that would be retried.
        if (raté > 0) {
            item {
                OutlinedButton(
                    onClick = { modele.reessayerEchecs() },
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("SelecteurDestinataires.btn.reessayerEchecs")
                ) {
                    Text(
                        stringResource(R.string.selecteur_resultats_reessayer, raté),
                        color = Warning,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        item {
            Button(
                onClick = onFermer,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("SelecteurDestinataires.btn.fermerResultats")
            ) { Text("Fermer", fontWeight = FontWeight.Black) }
        }
    }
}
