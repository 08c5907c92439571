package fr.fendaro.togezer.features.invite

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.features.trouvable.SeRendreTrouvableSection
import fr.fendaro.togezer.ui.theme.BackgroundDark

// Callback that ignores the results it receives.
private fun ignorerResultats(resultats: List<*>) {
}

private fun hideTrouvable(trouveTrouvable: MutableState<Boolean>) {
    trouveTrouvable.value = false
}

@Composable
private fun TrouvableDismissContent(trouveTrouvable: MutableState<Boolean>) {
    Column(
        modifier = Modifier.fillMaxSize().background(BackgroundDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The button only clears the flag, so closing this content depends on the caller
            // hiding it when trouveTrouvable is false.
            TextButton(
                onClick = { trouveTrouvable.value = false },
                modifier = Modifier.testTag("SelecteurDestinataires.btn.fermerTrouvable")
            ) { Text("Fermer") }
        }
        // fillMaxSize comes before verticalScroll, so the scroll area takes the space left under
        // the button row and the padding scrolls with the content.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SeRendreTrouvableSection()
        }
    }
}

/**
 * Checks READ_CONTACTS on every call instead of caching it, so a grant or revocation made in
 * system settings shows up on the next call.
 */
private fun hasContactsPermission(context: Context): Boolean {
    return context.checkSelfPermission(
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED
}

// Stores the new flag value and bumps the counter so dependents recompute.
private fun enregistrerResultat(
    flag: MutableState<Boolean?>,
    compteur: MutableIntState,
    valeur: Boolean,
) {
    flag.value = valeur
    // Incrementing on every call lets dependents recompute even when valeur equals the value
    // already stored, which the flag alone would not signal.
    compteur.intValue = compteur.intValue + 1
}

internal fun fermer(
    modele: SelecteurDestinatairesModele,
    onDigestibleAjoute: (List<ResultatInvitation>) -> Unit,
    onFermer: () -> Unit,
) {
    // Results are delivered before onFermer runs, so the receiver gets the list while the selector
    // is still open; swapping the calls would hand them over after closing.
    onDigestibleAjoute(modele.resultats)
    onFermer()
}

private fun annulerDemandeTelephone(modele: SelecteurDestinatairesModele) {
    // Setting this to null clears the pending phone request without recording any result.
    modele.demandeTelephonePour = null
}

private fun effacerSaisieDirecte(state: MutableState<SelecteurDestinatairesModele.SaisieDirecte?>) {
    state.value = null
}
