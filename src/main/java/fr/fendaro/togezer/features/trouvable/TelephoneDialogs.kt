/*
 * Asks for the user's phone number and then, if needed, verifies it by SMS. DemandeTelephoneDialog
 * shows the request first. Dismissing it or choosing "later" snoozes the prompt for its key
 * through Demandes.ecarter, while confirming replaces it, at the same call site, with
 * TelephoneDialogs. TelephoneDialogs is a small state machine driven by Etape: number entry, then
 * an optional offer to verify, then entry of the SMS code. All steps share one error message and
 * one busy flag, and every network action goes through lancer, so only one request runs at a time.
 */
package fr.fendaro.togezer.features.trouvable

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.data.trouvable.Trouvable
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import kotlinx.coroutines.launch
import fr.fendaro.togezer.features.trouvable.`ComposableSingletons$SeRendreTrouvableSectionKt` as Libelles
import fr.fendaro.togezer.features.trouvable.`ComposableSingletons$TelephoneDialogsKt` as Textes

/**
 * Demande du numéro de téléphone, avec [invite] pour raison. « Plus tard » écarte la demande
 * [cle] pour un temps (Demandes.ecarter) ; « Ajouter mon numéro » ouvre la saisie du numéro puis du
 * code SMS ([TelephoneDialogs]). Les deux chemins ferment la fenêtre par [onFermer].
 */
@Composable
fun DemandeTelephoneDialog(invite: String, cle: Demandes.Cle, onFermer: () -> Unit) {
    val ctx = LocalContext.current
    // The same lambda serves both the dismiss button and a tap outside the dialog, so closing the
    // request either way snoozes it for cle before onFermer runs.
    val plusTard = { Demandes.ecarter(ctx, cle); onFermer() }
    // The flag is remembered, so once the user confirms, the entry dialogs stay in place across
    // recompositions; the early return keeps the request dialog from being drawn on top of them.
    var saisie by remember { mutableStateOf(false) }
    if (saisie) {
        TelephoneDialogs(onFermer)
        return
    }
    AlertDialog(
        onDismissRequest = plusTard,
        containerColor = SurfaceDark,
        title = Textes.demandeTelTitle,
        text = { Text(invite, color = OnSurfaceMuted) },
        dismissButton = { TextButton(onClick = plusTard, content = Textes.plusTardLabel) },
        confirmButton = { TextButton(onClick = { saisie = true }, content = Textes.ajouterMonNumeroLabel) },
    )
}

/**
 * Le numéro (Trouvable.declarerTelephone), puis, s'il n'est pas déjà vérifié, la proposition de le
 * vérifier et le code reçu par SMS (Trouvable.demanderCode, verifierCode). Chaque fenêtre se ferme
 * par [onFermer].
 */
@Composable
internal fun TelephoneDialogs(onFermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every step begins at SAISIE. demanderCode moves it to CODE, and declarerTelephone receives
    // this state so it can move it on after the number is saved.
    val etape = remember { mutableStateOf(Etape.SAISIE) }
    val numero = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val erreur = remember { mutableStateOf<String?>(null) }
    val enCours = remember { mutableStateOf(false) }
    // Taps are ignored while a request is in flight. Each block must set enCours back to false
    // itself, as demanderCode does; otherwise every later button stays inert. Clearing the error
    // first means a retry never shows a stale message. The coroutine runs in the composition
    // scope, so it is cancelled if the dialogs leave composition.
    fun lancer(bloc: suspend () -> Unit) {
        if (enCours.value) return
        enCours.value = true; erreur.value = null
        scope.launch { bloc() }
    }
    val demanderCode = {
        lancer {
            // On success the dialog moves to code entry. On failure it stays on the current step
            // and shows the text from messageRefusTrouvable. The verification offer and the
            // "resend" button both use this path.
            Trouvable.demanderCode().onSuccess { etape.value = Etape.CODE }.onFailure { erreur.value = messageRefusTrouvable(ctx, it) }
            enCours.value = false
        }
    }
    // Shared by every step; when there is no error it draws nothing, so the layout only grows once
    // a failure has happened.
    val texteErreur: @Composable () -> Unit = { erreur.value?.let { Text(it, color = Error) } }
    when (etape.value) {
        Etape.SAISIE -> AlertDialog(
            onDismissRequest = onFermer,
            containerColor = SurfaceDark,
            title = Textes.saisieTitle,
            text = {
                Column {
                    // The phone keyboard and the test tag apply only to the number field; the text
                    // is kept in numero and is read only when the confirm button is tapped.
                    OutlinedTextField(numero.value, { numero.value = it }, placeholder = Textes.saisiePlaceholder, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.testTag("TelephoneDialogs.numero"))
                    texteErreur()
                }
            },
            confirmButton = {
                TextButton(onClick = { lancer { declarerTelephone(numero, {}, ctx, onFermer, etape, erreur, enCours) } },
                    content = Libelles.ajouterLabel)
            },
            dismissButton = { TextButton(onClick = onFermer, content = Textes.cancelLabel) },
        )
        Etape.PROPOSER_VERIFICATION -> AlertDialog(
            onDismissRequest = onFermer,
            containerColor = SurfaceDark,
            title = Textes.enregistreTitle,
            text = { Column { Textes.proposerVerifText(); texteErreur() } },
            confirmButton = { TextButton(onClick = demanderCode, content = Textes.verifierLabel) },
            dismissButton = { TextButton(onClick = onFermer, content = Textes.pasMaintenantProposerLabel) },
        )
        Etape.CODE -> AlertDialog(
            onDismissRequest = onFermer,
            containerColor = SurfaceDark,
            title = Textes.codeTitle,
            text = {
                Column {
                    // NumberPassword gives a digit keypad and masks what is typed.
                    OutlinedTextField(code.value, { code.value = it }, placeholder = Textes.codePlaceholder, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.testTag("TelephoneDialogs.code"))
                    // "Resend" reuses demanderCode, so it is also blocked while a request is
                    // pending and leaves the dialog on the code step when it succeeds.
                    TextButton(onClick = demanderCode, content = Textes.codeRenvoyerLabel)
                    texteErreur()
                }
            },
            confirmButton = {
                TextButton(onClick = { lancer { verifierCodeTelephone(code, {}, ctx, onFermer, erreur, enCours) } },
                    content = Textes.verifierLabel)
            },
            dismissButton = { TextButton(onClick = onFermer, content = Textes.pasMaintenantCodeLabel) },
        )
    }
}
