package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// Pieces of the invite selector: the direct-entry column with its name field, the add, close and
// removal buttons, the removal confirmation text and the selector's title bar.

@Composable
private fun ColonneSaisieDirecte(
    directe: SelecteurDestinatairesModele.SaisieDirecte,
    nomSaisieEtat: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(directe.valeur, color = OnSurfaceMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Single-line field whose text lives in nomSaisieEtat, owned by the caller, so the typed
        // name survives recomposition and is read back by the add button.
        OutlinedTextField(
            value = nomSaisieEtat.value,
            onValueChange = { nomSaisieEtat.value = it },
            placeholder = { Text("Nom du destinataire") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("SelecteurDestinataires.tf.nomSaisie"),
        )
    }
}

@Composable
private fun BoutonAjouterSaisie(
    modele: SelecteurDestinatairesModele,
    directe: SelecteurDestinatairesModele.SaisieDirecte,
    nomSaisieEtat: MutableState<String>,
    saisieDirecteEtat: MutableState<SelecteurDestinatairesModele.SaisieDirecte?>,
) {
    // Adding and closing happen in one click: the entry is handed to the model first, then the
    // direct-entry state is cleared, so the column closes only after the typed name has been read
    // from nomSaisieEtat.
    TextButton(
        onClick = {
            modele.ajouterSaisie(directe, nomSaisieEtat.value)
            saisieDirecteEtat.value = null
        },
        modifier = Modifier.testTag("SelecteurDestinataires.btn.ajouterSaisie"),
    ) { Text("Ajouter") }
}

@Composable
private fun BoutonFermerSaisie(saisieDirecteEtat: MutableState<SelecteurDestinatairesModele.SaisieDirecte?>) {
    // Closing only clears the direct-entry state; nothing is passed to the model, so the typed
    // entry is dropped.
    TextButton(onClick = { saisieDirecteEtat.value = null }) { Text("Fermer") }
}

@Composable
private fun BoutonConfirmerRetrait(
    modele: SelecteurDestinatairesModele,
    destinataire: Destinataire,
    destinataireARetirerEtat: MutableState<Destinataire?>,
) {
    // The model removes the recipient before the pending-removal state is reset to null, so
    // confirming both updates the list and dismisses the confirmation.
    TextButton(
        onClick = {
            modele.retirerDeLaListe(destinataire)
            destinataireARetirerEtat.value = null
        },
        modifier = Modifier.testTag("SelecteurDestinataires.btn.confirmerRetrait"),
    ) {
        Text(stringResource(R.string.selecteur_retirer_confirmer_bouton), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun BoutonAnnulerRetrait(destinataireARetirerEtat: MutableState<Destinataire?>) {
    // Cancelling resets the pending recipient to null without calling the model, leaving the list
    // unchanged.
    TextButton(onClick = { destinataireARetirerEtat.value = null }) {
        Text(stringResource(R.string.selecteur_retirer_annuler_bouton))
    }
}

@Composable
private fun TexteConfirmationRetrait(destinataire: Destinataire) {
    // The recipient's name fills the placeholder of the confirmation string resource.
    Text(
        stringResource(R.string.selecteur_retirer_confirmer_texte, destinataire.nom),
        color = OnSurfaceMuted,
    )
}

@Composable
private fun BarreTitreSelecteur(
    titre: String,
    action: (Any?) -> Unit,
    modele: SelecteurDestinatairesModele,
    onValider: () -> Unit,
) {
    // The title stays on one line and ends in an ellipsis when too long; the navigation slot holds
    // the bar's actions rather than a back icon.
    TopAppBar(
        title = {
            Text(
                titre,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = { ActionsBarreTitre(action, modele, onValider) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BackgroundDark,
            titleContentColor = OnBackground,
        ),
    )
}
