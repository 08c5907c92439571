/*
 * Shows the invite selector's Togezer status area and the "peut-être" part of the recipient list,
 * both driven by one SelecteurDestinatairesModele. EtatVideTogezer reads the model's etatTogezer
 * and shows either an inline loading row or a Message card. Failure states get an action that
 * hands control back through onReessayer or onReglages. sectionPeutEtre adds the model's visible
 * "peut-être" rows to a lazy list, then adds a "see more" item that asks the model to expand the
 * section.
 */
package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

// This file holds part of the invite selector's top-level functions: the
// Togezer status screen and the "peut-être" section of the recipient list.
// Members declared in other parts and used here:
//   @Composable private fun Ligne(modele: SelecteurDestinatairesModele, destinataire: Destinataire, onRetirer: (Destinataire) -> Unit)
//   @Composable private fun Message(icon: ImageVector, couleur: Color, titre: String, texte: String, action: Pair<String, () -> Unit>?, modifier: Modifier)
@Composable
internal fun EtatVideTogezer(
    modele: SelecteurDestinatairesModele,
    onReessayer: () -> Unit,
    onReglages: () -> Unit,
) {
    // Binds the state to etat so the VerificationImpossible branch can read its raison.
    when (val etat = modele.etatTogezer) {
        // While loading, only a small inline spinner row with a caption is shown, not a Message
        // card.
        SelecteurDestinatairesModele.EtatTogezer.Chargement -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .testTag("SelecteurDestinataires.lbl.togezerChargement"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16dp size and 2dp stroke keep the spinner level with the 12sp caption beside it.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = TogezerMint,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.selecteur_togezer_chargement),
                color = OnSurfaceMuted, fontSize = 12.sp,
            )
        }
        // AucunRapproche and Pret share the same "empty" message and pass no action, so this card
        // has no button.
        SelecteurDestinatairesModele.EtatTogezer.AucunRapproche,
        SelecteurDestinatairesModele.EtatTogezer.Pret -> Message(
            icone = Icons.Default.People,
            couleur = TogezerMint,
            titre = stringResource(R.string.selecteur_togezer_vide_titre),
            texte = stringResource(R.string.selecteur_togezer_vide_texte),
            modifier = Modifier.testTag("SelecteurDestinataires.lbl.togezerVide"),
        )
        is SelecteurDestinatairesModele.EtatTogezer.VerificationImpossible -> Message(
            icone = Icons.Default.WifiOff,
            couleur = TogezerGold,
            titre = stringResource(R.string.selecteur_togezer_impossible_titre),
            texte = etat.raison + "\n" +
                stringResource(R.string.selecteur_togezer_impossible_texte),
            action = stringResource(R.string.selecteur_reessayer) to onReessayer,
            modifier = Modifier.testTag("SelecteurDestinataires.lbl.togezerImpossible"),
        )
        // A refused address book gets a settings action wired to onReglages. The
        // VerificationImpossible branch above works the same way: it puts the model's raison on
        // its own line before the localized text and wires onReessayer as its retry action.
        SelecteurDestinatairesModele.EtatTogezer.CarnetRefuse -> Message(
            icone = Icons.Default.PersonOff,
            couleur = TogezerGold,
            titre = stringResource(R.string.selecteur_carnet_refuse_titre),
            texte = stringResource(R.string.selecteur_carnet_refuse_texte),
            action = stringResource(R.string.selecteur_carnet_reglages) to onReglages,
            modifier = Modifier.testTag("SelecteurDestinataires.lbl.carnetRefuse"),
        )
        // An empty address book shows an informational card with no action.
        SelecteurDestinatairesModele.EtatTogezer.CarnetVide -> Message(
            icone = Icons.Default.PersonSearch,
            couleur = TogezerMint,
            titre = stringResource(R.string.selecteur_carnet_vide_titre),
            texte = stringResource(R.string.selecteur_carnet_vide_texte),
            modifier = Modifier.testTag("SelecteurDestinataires.lbl.carnetVide"),
        )
    }
}

/**
 * An extension on LazyListScope, called from inside a lazy list builder; it emits list items
 * instead of drawing directly.
 */
internal fun LazyListScope.sectionPeutEtre(
    modele: SelecteurDestinatairesModele,
    onRetirer: (Destinataire) -> Unit,
) {
    // Prefixing keys with "p." keeps these rows distinct from other items in the same list that
    // may use the same contact id, since lazy list keys must be unique.
    items(modele.sectionPeutEtre, key = { "p.${it.id}" }) { contact ->
        Ligne(modele, contact, onRetirer)
    }
    // Counts the hidden contacts as the section's total minus the rows already shown, e.g.
    // peutEtreNombre 8 with 3 shown rows gives 5.
    val restants = modele.peutEtreNombre - modele.sectionPeutEtre.size
    // The button is added only while the section is collapsed and at least one contact is hidden;
    // a count of zero or below adds nothing.
    if (!modele.peutEtreDeplie && restants > 0) {
        // A fixed key is enough because at most one such item is added per call.
        item(key = "p.voirPlus") {
            // The hidden count fills the format argument of peut_etre_voir_plus.
            Text(
                text = stringResource(R.string.peut_etre_voir_plus, restants),
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .clickable { modele.deplierPeutEtre() }
                    .testTag("SelecteurDestinataires.btn.peutEtreVoirPlus"),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = TogezerCyan,
            )
        }
    }
}
