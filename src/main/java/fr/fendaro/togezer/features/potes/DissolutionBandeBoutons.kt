/*
 * Shows two action buttons under an inbox entry about a band's dissolution and routes each tap
 * through agir. The entry's type, actionable flag and contextId decide which pair is shown.
 * "laisser" and "garder" only close the inbox entry. "reprendre" and "effacer" call BandesApi in a
 * coroutine, show a toast with the result, and then may close the entry; "effacer" must first be
 * confirmed in a dialog. While a request runs, a per-message state holds the running gesture,
 * which disables the buttons and makes agir ignore further calls.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.bandes.DissolutionBande
import fr.fendaro.togezer.data.bandes.GestesDissolution
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.data.potes.PotesRepository
import fr.fendaro.togezer.data.tchatgz.BandesApi
import fr.fendaro.togezer.features.social.texteDeReprise
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Les deux gestes de la mécanique de dissolution d'une bande, sous une entrée
 * d'inbox — `reprendre`/`laisser`, ou `effacer`/`garder` sa copie.
 * S'absente si aucun geste n'est porté ou si l'entrée n'a pas de `contextId`.
 *
 * Une fois le geste joué, l'entrée est close via PotesRepository.cloreEntreeInbox.
 */
@Composable
fun DissolutionBandeBoutons(
    message: FirestoreInboxMessage,
    modifier: Modifier = Modifier,
) {
    // If either guard yields null, nothing is drawn; the second guard also gives a non-null
    // bandeId to pass to agir.
    val gestes = DissolutionBande.gestes(message.type, message.actionable, message.contextId) ?: return
    val bandeId = message.contextId ?: return
    // A missing contextName becomes an empty string, which still goes into the dialog title and
    // the toasts.
    val nom = message.contextName ?: ""
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on message.id so that, for a different entry, the running gesture and the dialog flag
    // start fresh. It stays a MutableState rather than a delegate so that agir can set and clear
    // it from its coroutine.
    val enCoursEtat = remember(message.id) { mutableStateOf<String?>(null) }
    val enCours by enCoursEtat
    var ouvert by remember(message.id) { mutableStateOf(false) }

    if (ouvert) {
        AlertDialog(
            onDismissRequest = { ouvert = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        ouvert = false
                        agir(scope, enCours = enCoursEtat, message = message, bandeId = bandeId,
                             context = context, nom = nom, geste = "effacer")
                    },
                    modifier = Modifier.testTag("DissolutionBandeBoutons.btn.effacerConfirme.${message.id}"),
                ) { Text(stringResource(R.string.action_effacer_confirmer)) }
            },
            dismissButton = {
                TextButton(onClick = { ouvert = false }) {
                    // This label is a literal, unlike the other texts, which come from string
                    // resources.
                    Text("Annuler", color = OnSurfaceMuted)
                }
            },
            title = { Text(stringResource(R.string.bande_effacer_ma_copie_titre, nom)) },
            text = { Text(stringResource(R.string.bande_effacer_ma_copie_consequence)) },
            containerColor = BackgroundDark,
        )
    }

    // Each triple holds the gesture key, the label resource and whether the button is filled; list
    // order sets left-to-right placement.
    val liste: List<Triple<String, Int, Boolean>> = when (gestes) {
        // le booléen désigne le bouton plein (mint)
        GestesDissolution.REPRENDRE_OU_LAISSER -> listOf(
            Triple("reprendre", R.string.bande_reprendre, true),
            Triple("laisser", R.string.bande_laisser, false),
        )
        GestesDissolution.EFFACER_OU_GARDER -> listOf(
            Triple("effacer", R.string.bande_effacer_ma_copie, false),
            Triple("garder", R.string.bande_garder_ma_copie, true),
        )
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        liste.forEach { (geste, label, defaut) ->
            val clic = {
                if (geste == "effacer") {
                    // "effacer" never reaches agir from here; only the dialog's confirm button
                    // sends it.
                    ouvert = true  // confirmation avant d'effacer
                } else {
                    agir(scope, enCours = enCoursEtat, message = message, bandeId = bandeId,
                         context = context, nom = nom, geste = geste)
                }
            }
            // Test tags mirror the gesture names, except that "effacer" becomes "effacerCopie";
            // the else branch stands for "garder".
            val motif = "Inbox.btn." + when (geste) {
                "laisser" -> "laisser.${message.id}"
                "reprendre" -> "reprendre.${message.id}"
                "effacer" -> "effacerCopie.${message.id}"
                else -> "garder.${message.id}"
            }
            // Both button styles share the same click handler, tag and enabled rule; only the look
            // differs.
            if (defaut) {
                Button(
                    onClick = clic,
                    modifier = Modifier.testTag(motif),
                    enabled = enCours == null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TogezerMint, contentColor = BackgroundDark,
                    ),
                ) {
                    Text(stringResource(label), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                TextButton(
                    onClick = clic,
                    modifier = Modifier.testTag(motif),
                    enabled = enCours == null,
                ) {
                    Text(stringResource(label), fontSize = 12.sp, color = OnSurfaceMuted)
                }
            }
        }
    }
}

private fun agir(
    scope: CoroutineScope,
    enCours: MutableState<String?>,
    message: FirestoreInboxMessage,
    bandeId: String,
    context: Context,
    nom: String,
    geste: String,
) {
    // The dialog's confirm button has no enabled check, so this guard is what stops a second
    // request while one is running.
    if (enCours.value != null) return  // anti double-appel si déjà en cours
    // laisser/garder = purs gestes locaux, zéro appel serveur
    if (geste == "laisser") { clore(message, "laissee"); return }
    if (geste == "garder") { clore(message, "gardee"); return }

    // Set before launch so that both buttons are disabled on the next recomposition, before the
    // network call returns.
    enCours.value = geste
    scope.launch {
        if (geste == "reprendre") {
            // The toast is always shown. The entry is closed only when cloreApres accepts the
            // outcome, so the user can try again otherwise.
            val issue = DissolutionBande.issueReprise(BandesApi.reprendre(bandeId))
            dire(context, context.getString(texteDeReprise(issue), nom))
            if (DissolutionBande.cloreApres(issue)) {
                // Locale.ROOT keeps the lowercased enum name the same on every device locale, for
                // example with Turkish dotted/dotless i.
                clore(message, issue.name.lowercase(Locale.ROOT))
            }
        } else {
            val reponse = BandesApi.maCopie(bandeId, effacer = true)
            if (reponse.ok) {
                // reponse.retires is formatted into the success message.
                dire(context, context.getString(R.string.bande_effacer_ma_copie_fait, reponse.retires))
                clore(message, "effacee")
            } else {
                // On failure the entry stays open and the buttons come back once enCours is
                // cleared.
                dire(context, context.getString(R.string.bande_ma_copie_echec))
            }
        }
        // Clearing this re-enables the buttons.
        enCours.value = null
    }
}

private fun clore(message: FirestoreInboxMessage, dissolution: String) {
    // With no signed-in user the entry is silently left open.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    // A new repository is built for each closure; dissolution records the gesture's outcome, such
    // as "laissee" or "effacee".
    PotesRepository().cloreEntreeInbox(uid, message.id, dissolution)
}

private fun dire(context: Context, texte: String) {
    // LENGTH_LONG so the user has time to read outcome messages that include the band's name or a
    // count.
    Toast.makeText(context, texte, Toast.LENGTH_LONG).show()
}
