package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerPhoneTheme
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.Warning
import kotlinx.collections.immutable.persistentListOf

/**
 * This is the bottom bar of the recipient picker: an optional error line, a selection summary, and
 * the main action button. onValider switches it between returning the selection to the caller and
 * sending directly through the model.
 */
@Composable
internal fun BarreEnvoi(modele: SelecteurDestinatairesModele, onValider: ((List<Destinataire>) -> Unit)?) {
    val nombreSelectionnes = modele.nombreSelectionnes
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BackgroundDark)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The send error is shown in every phase, above the summary row and the button.
        modele.erreurEnvoi?.let { erreur ->
            Row(modifier = Modifier.testTag("SelecteurDestinataires.lbl.erreurEnvoi"), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null, modifier = Modifier.size(14.dp), tint = Warning)
                Spacer(Modifier.width(6.dp))
                Text(text = erreur, fontSize = 12.sp, color = Warning, fontWeight = FontWeight.SemiBold)
            }
        }
        // Ligne résumé + tout déselectionner
        if (nombreSelectionnes > 0 && modele.phase == SelecteurDestinatairesModele.Phase.Choix) {
            // The summary and the "clear all" link appear only while choosing and with at least
            // one selection. They are hidden during sending.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.selecteur_selection_nombre, nombreSelectionnes),
                    fontSize = 12.sp, color = OnSurfaceMuted, modifier = Modifier.weight(1f)
                )
                Text(
                    text = stringResource(R.string.selecteur_selection_vider),
                    fontSize = 12.sp, color = OnSurfaceMuted,
                    modifier = Modifier
                        .clickable { modele.toutDeselectionner() }
                        .testTag("SelecteurDestinataires.btn.toutDeselectionner")
                )
            }
        }
        // CTA : actif seulement en phase de choix
        val actif = (nombreSelectionnes > 0 || onValider != null) && modele.phase == SelecteurDestinatairesModele.Phase.Choix
        // The button is enabled only in the Choix phase. With onValider set it is enabled even
        // when nothing is selected, so the caller can receive an empty list. Without onValider it
        // needs at least one selection.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    brush = if (actif) Brush.linearGradient(listOf(TogezerMint, TogezerCyan))
                    else Brush.linearGradient(listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.08f)))
                )
                .clickable(enabled = actif) {
                    // In target mode, each selected contact becomes a Destinataire that carries
                    // only its first handle value, or null when the contact has none. Nothing is
                    // sent from here.
                    if (onValider != null) {
                        // Mode cible : on renvoie la sélection à l'appelant
                        onValider(modele.selectionnesAvecPhoto().map { Destinataire(it.displayName, it.metier, it.handles.firstOrNull()?.valeur, it.photoUri) })
                    } else {
                        // With no callback, the model sends the invitations itself. Its phase is
                        // then expected to leave Choix, which disables the button.
                        modele.envoyer()
                    }
                }
                .padding(vertical = 14.dp)
                .testTag("SelecteurDestinataires.btn.inviter"),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text and icon are muted while the button is inactive, so they match the grey
                // background.
                val couleurTexte = if (actif) TogezerNight else OnSurfaceMuted
                // In the Envoi phase the button is inactive, so its background stays the flat grey
                // fill. The spinner and text therefore use onBackground rather than couleurTexte.
                when (val phase = modele.phase) {
                    is SelecteurDestinatairesModele.Phase.Envoi -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = OnBackground,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        // Progress is shown as done out of total, for example fait = 2 and total =
                        // 5 for the third send of five.
                        Text(
                            text = stringResource(R.string.selecteur_envoi_en_cours, phase.fait, phase.total),
                            fontSize = 15.sp, fontWeight = FontWeight.Black, color = OnBackground
                        )
                    }
                    else -> {
                        // The check icon marks target mode and the send icon marks direct sending.
                        Icon(
                            if (onValider != null) Icons.Default.Check else Icons.AutoMirrored.Filled.Send,
                            null, modifier = Modifier.size(16.dp), tint = couleurTexte
                        )
                        Spacer(Modifier.width(8.dp))
                        // The onValider branches are checked first, so target mode always gets a
                        // "valider" label whatever the count. The send labels are used only when
                        // there is no callback.
                        val texte = when {
                            onValider != null && nombreSelectionnes == 0 -> stringResource(R.string.selecteur_bouton_valider_0)
                            onValider != null && nombreSelectionnes == 1 -> stringResource(R.string.selecteur_bouton_valider_1)
                            onValider != null -> stringResource(R.string.selecteur_bouton_valider_n, nombreSelectionnes)
                            nombreSelectionnes == 0 -> stringResource(R.string.selecteur_bouton_choisir)
                            // A count of exactly one has its own string, separate from the plural
                            // that takes the number as an argument.
                            nombreSelectionnes == 1 -> stringResource(R.string.selecteur_bouton_inviter_1)
                            else -> stringResource(R.string.selecteur_bouton_inviter_n, nombreSelectionnes)
                        }
                        Text(text = texte, fontSize = 15.sp, fontWeight = FontWeight.Black, color = couleurTexte)
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
// Preview
// ─────────────────────────────────────────────────────────────

private val contactsFictifs = persistentListOf(
    ContactInfo("ana-1", "Ana Torres", "+33600000001"),
    ContactInfo("ben-1", "Ben Okafor", "+33600000002"),
    ContactInfo("liam-1", "Liam Garcia", "+33600000003")
)

/**
 * This preview shows the picker with permission granted and three sample contacts, at a 390×844 dp
 * phone size.
 */
@Preview(name = "Picker — permission accordée", showBackground = true, backgroundColor = 0xFF040610L, widthDp = 390, heightDp = 844)
@Composable
private fun SelecteurDestinatairesPreview() {
    TogezerPhoneTheme {
        SelecteurDestinairesEcran(
            etatPermission = PermissionContacts.Accordee,
            contacts = contactsFictifs,
            onUtiliserChampSaisie = {}, onRecalculer = {}, onDemanderPermission = {}, onRetour = {}
        )
    }
}

/**
 * This preview shows the permission-denied state where the system prompt can still be requested
 * again.
 */
@Preview(name = "Picker — permission refusée", showBackground = true, backgroundColor = 0xFF040610L, widthDp = 390, heightDp = 844)
@Composable
private fun SelecteurDestinatairesPermissionRefuseePreview() {
    TogezerPhoneTheme {
        SelecteurDestinairesEcran(
            etatPermission = PermissionContacts.Refusee(nouvelleDemandePossible = true),
            contacts = persistentListOf(),
            onUtiliserChampSaisie = {}, onRecalculer = {}, onDemanderPermission = {}, onRetour = {}
        )
    }
}

/**
 * This preview shows permission granted but an empty contact list, the case where the screen
 * offers a route to the settings.
 */
@Preview(name = "Picker — vide après demande (fiche Nolan : CTA Paramètres)", showBackground = true, backgroundColor = 0xFF040610L, widthDp = 390, heightDp = 844)
@Composable
private fun SelecteurDestinatairesVideApresDemandePreview() {
    TogezerPhoneTheme {
        SelecteurDestinairesEcran(
            etatPermission = PermissionContacts.Accordee,
            contacts = persistentListOf(),
            onUtiliserChampSaisie = {}, onRecalculer = {}, onDemanderPermission = {}, onRetour = {}
        )
    }
}
