package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.Macarons
import fr.fendaro.togezer.data.trouvable.MacaronsRepository
import fr.fendaro.togezer.features.trouvable.SeRendreTrouvableSection
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Macaron "Vérifiée" d'une personne : badge discret affiché à côté de son nom,
 * teinte **menthe** si le téléphone est vérifié (vérification renforcée),
 * **cyan** sinon (simple). N'affiche rien si `macarons` est null ou n'a aucun macaron.
 *
 * Tapable (via [CarteFonction]) : ouvre la fiche d'aide du macaron. Pour SON propre
 * macaron sans téléphone vérifié, la fiche propose la vérification du numéro
 * (ouvre la section « Se rendre trouvable »).
 */
@Composable
fun Macaron(macarons: Macarons?, modifier: Modifier = Modifier, uid: String? = null) {
    // Returns before any remember call, so no state exists for a person without a macaron.
    if (macarons == null || macarons.aucun) return
    val double = macarons.phoneVerified
    // Simple = cyan, renforcée (téléphone vérifié) = menthe.
    val couleur = if (double) TogezerMint else TogezerCyan
    val titre =
        stringResource(if (double) R.string.macaron_verifie_double else R.string.macaron_verifie)
    val desc =
        stringResource(if (double) R.string.macaron_verifie_double_desc else R.string.macaron_verifie_desc)
    var ouverte by remember { mutableStateOf(false) }
    var ouvrirVerif by remember { mutableStateOf(false) }
    // Only true when a uid is passed and matches the signed-in user. With no session, currentUser
    // is null and this is false.
    val estMonTag = uid != null && uid == FirebaseAuth.getInstance().currentUser?.uid

    // Fiche de détail : explique ce que signifie le macaron.
    if (ouverte) {
        // Pour son propre macaron, si le téléphone n'est pas vérifié : proposer la
        // vérification du numéro.
        val action = if (estMonTag && !double)
            // The action exists only for one's own simple macaron. Otherwise null is passed and
            // the sheet shows no verification button.
            ActionCarte(stringResource(R.string.carte_macaron_verifier)) {
                // Closes the help sheet before opening the dialog, so the two never show at once.
                ouverte = false; ouvrirVerif = true
            }
        else null
        CarteFonction(FonctionAide.MACARON, { ouverte = false }, action)
    }

    // Ouvre la section « Se rendre trouvable » en plein écran.
    if (ouvrirVerif) {
        // usePlatformDefaultWidth = false lets the Column fill the whole screen instead of the
        // platform's default dialog width.
        Dialog(
            onDismissRequest = { ouvrirVerif = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(BackgroundDark)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // Back button inside the content, in addition to onDismissRequest, since the
                // full-screen dialog leaves no outside area to tap.
                TextButton(onClick = { ouvrirVerif = false }) {
                    Text(stringResource(R.string.retour))
                }
                SeRendreTrouvableSection()
            }
        }
    }

    // The whole badge is the tap target for the help sheet. The background is the badge colour at
    // 15 % alpha.
    Surface(
        modifier = modifier.clickable { ouverte = true },
        shape = RoundedCornerShape(8.dp),
        color = couleur.copy(alpha = 0.15f)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            Icon(
                if (double) Icons.Filled.VerifiedUser else Icons.Filled.MarkEmailRead,
                contentDescription = desc,
                tint = couleur,
                modifier = Modifier.size(11.dp)
            )
            Text(
                titre,
                color = couleur,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * Charge les macarons d'une liste d'uid et expose une map uid → Macarons.
 */
@Composable
fun rememberMacarons(uids: List<String>): Map<String, Macarons> {
    val cles = remember(uids) {
        // Normalises the keys so that order and duplicates in the input don't change the request:
        // ["b","a","b"] and ["a","b"] both give ["a","b"]. Blank uids are dropped.
        uids.filterNotNull().filter { it.isNotBlank() }.distinct().sorted()
    }
    // Lecture synchrone du cache comme valeur initiale, avant le chargement.
    val initiale = cles.mapNotNull { u -> MacaronsRepository.enCache(u)?.let { u to it } }.toMap()
    // Keyed on the normalised list, so the load restarts only when the set of uids changes. While
    // it runs, the map holds the cached entries read just above.
    val map by produceState(initialValue = initiale, key1 = cles) {
        // An empty list keeps the initial value, which is then an empty map, and makes no call to
        // the repository.
        if (cles.isNotEmpty()) value = MacaronsRepository.charger(cles)
    }
    return map
}
