/*
 * Lets the user make themselves findable: declare a phone number and verify it by SMS code,
 * confirm the account e-mail, and add or remove extra addresses. The section loads the state from
 * Trouvable, then redraws from it. Every new state from the server goes through appliquer, and
 * every error goes through messageRefusTrouvable. Actions start through lancer, which allows one
 * phone action and one e-mail action in flight at a time; each block clears its own busy flag.
 */
package fr.fendaro.togezer.features.trouvable

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.trouvable.EtatTrouvable
import fr.fendaro.togezer.data.trouvable.RefusTrouvable
import fr.fendaro.togezer.data.trouvable.Trouvable
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import fr.fendaro.togezer.features.trouvable.`ComposableSingletons$SeRendreTrouvableSectionKt` as Libelles

/** Texte d'un refus du serveur (ou d'un échec réseau) ; [code] : la saisie refusée est un code SMS. */
internal fun messageRefusTrouvable(ctx: Context, erreur: Throwable, code: Boolean = false): String {
    // Any error that is not a server refusal is shown as a network error.
    val refus = erreur as? RefusTrouvable ?: return ctx.getString(R.string.trouvable_err_reseau)
    return when {
        // 429 is tested first because it also falls in 400..499. With a retryAfter of 30 the
        // message includes that delay; without one the no-delay message is used.
        refus.code == 429 -> refus.retryAfter?.let { ctx.getString(R.string.trouvable_err_trop, it) }
            ?: ctx.getString(R.string.trouvable_err_trop_sans_delai)
        // For a code entry, any other 4xx means a wrong code. Otherwise, a refusal on the phone
        // field gets the number message and everything else gets the generic one.
        code && refus.code in 400..499 -> ctx.getString(R.string.trouvable_err_code)
        refus.champ == "phone" -> ctx.getString(R.string.trouvable_err_numero)
        else -> ctx.getString(R.string.trouvable_err_generique)
    }
}

/** Retient le nouvel état ; un téléphone déclaré est signalé à [onTelephoneDeclare]. */
internal fun appliquer(
    onTelephoneDeclare: (String) -> Unit,
    etat: MutableState<EtatTrouvable?>,
    indisponible: MutableState<Boolean>,
    mis: EtatTrouvable,
) {
    etat.value = mis
    // Clearing indisponible lets a successful reload replace the unavailable message.
    indisponible.value = false
    // The E.164 form is preferred when the server gives one, and with no declared phone the
    // callback is not called.
    if (mis.telephoneDeclare) onTelephoneDeclare(mis.phoneE164 ?: mis.phone)
}

/** Se rendre trouvable : déclarer puis vérifier son numéro, confirmer son e-mail, ajouter d'autres adresses. */
@Composable
fun SeRendreTrouvableSection(onTelephoneDeclare: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val etat = remember { mutableStateOf<EtatTrouvable?>(null) }
    val indisponible = remember { mutableStateOf(false) }
    val etape = remember { mutableStateOf(Etape.SAISIE) }
    val numero = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val autreEmail = remember { mutableStateOf("") }
    val erreur = remember { mutableStateOf<String?>(null) }
    val messageEmail = remember { mutableStateOf<String?>(null) }
    val enCours = remember { mutableStateOf(false) }
    val enCoursEmail = remember { mutableStateOf(false) }
    val lienEnvoye = remember { mutableStateOf(false) }
    // Each retry bumps this counter, which restarts the LaunchedEffect and reloads the state. A
    // failed load shows the unavailable message.
    val essai = remember { mutableStateOf(0) }
    LaunchedEffect(essai.value) {
        Trouvable.etat().onSuccess { appliquer(onTelephoneDeclare, etat, indisponible, it) }.onFailure { indisponible.value = true }
    }
    // Ignores the tap while the given busy flag is set, so a double tap does not send twice, and
    // clears the shown error first. The flag is not reset here, so every block must set it back to
    // false, or later taps on that flag are ignored.
    fun lancer(enCoursDe: MutableState<Boolean>, bloc: suspend () -> Unit) {
        if (enCoursDe.value) return
        enCoursDe.value = true; erreur.value = null
        scope.launch { bloc() }
    }
    Column(Modifier.fillMaxWidth().testTag("SeRendreTrouvable.section")) {
        // While the state is unavailable, only the retry button is drawn.
        if (indisponible.value) {
            Text(stringResource(R.string.trouvable_indisponible), color = OnSurfaceMuted)
            TextButton(onClick = { essai.value++ }, content = Libelles.reessayerLabel)
            return@Column
        }
        // Nothing is drawn until the first load succeeds.
        val e = etat.value ?: return@Column
        // Closing returns the phone flow to number entry.
        val ferme = { etape.value = Etape.SAISIE }
        val onEtat: (EtatTrouvable) -> Unit = { appliquer(onTelephoneDeclare, etat, indisponible, it) }
        when {
            // The code step comes first, so the code field stays on screen whatever the loaded
            // phone state says.
            etape.value == Etape.CODE -> {
                Text(stringResource(R.string.tel_code_titre), color = OnBackground)
                OutlinedTextField(code.value, { code.value = it }, placeholder = { Text(stringResource(R.string.tel_code_placeholder)) },
                    modifier = Modifier.fillMaxWidth().testTag("SeRendreTrouvable.code"))
                TextButton(onClick = { lancer(enCours) { verifierCodeTelephone(code, onEtat, ctx, ferme, erreur, enCours) } }) {
                    Text(stringResource(R.string.tel_verifier), color = TogezerMint)
                }
            }
            // Without a declared phone, the section asks for the number; declarerTelephone is the
            // only helper here that is handed etape.
            !e.telephoneDeclare -> {
                Text(stringResource(R.string.tel_saisie_titre), color = OnBackground)
                OutlinedTextField(numero.value, { numero.value = it }, placeholder = { Text(stringResource(R.string.tel_saisie_placeholder)) },
                    modifier = Modifier.fillMaxWidth().testTag("SeRendreTrouvable.numero"))
                TextButton(onClick = { lancer(enCours) { declarerTelephone(numero, onEtat, ctx, ferme, etape, erreur, enCours) } },
                    content = Libelles.ajouterLabel)
            }
            // A declared but unverified number offers a code. Success opens the code step, and
            // failure shows the refusal.
            !e.phoneVerified -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.tel_proposer_verif), color = OnSurfaceMuted, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    lancer(enCours) {
                        Trouvable.demanderCode().onSuccess { etape.value = Etape.CODE }.onFailure { erreur.value = messageRefusTrouvable(ctx, it) }
                        enCours.value = false
                    }
                }) { Text(stringResource(R.string.tel_verifier), color = TogezerMint) }
            }
        }
        // Phone and e-mail errors share this single line.
        erreur.value?.let { Text(it, color = Error) }
        // The confirmation link is offered only for a non-blank account address that is not yet
        // verified.
        if (e.email.isNotBlank() && !e.emailVerified) {
            TextButton(onClick = {
                lancer(enCoursEmail) {
                    // The server check for a password runs only when the state does not already
                    // report one, because || stops at the first true.
                    envoyerEmailTrouvable(e.motDePasse || Trouvable.aUnMotDePasse(), lienEnvoye, ctx, e, messageEmail, onTelephoneDeclare, etat, indisponible, enCoursEmail)
                }
            }) { Text(e.email, color = TogezerMint) }
        }
        messageEmail.value?.let { Text(it, color = OnSurfaceMuted) }
        e.emails.forEach { adresse ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(adresse, color = OnBackground, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    lancer(enCoursEmail) {
                        // Removing sends the whole list minus this address, and the returned state
                        // replaces the current one only on success.
                        Trouvable.declarerEmails(e.emails - adresse).onSuccess(onEtat).onFailure { erreur.value = messageRefusTrouvable(ctx, it) }
                        enCoursEmail.value = false
                    }
                }, content = Libelles.retirerLabel)
            }
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(autreEmail.value, { autreEmail.value = it }, placeholder = Libelles.emailsPlaceholder, modifier = Modifier.weight(1f))
            // The input is trimmed, and an empty entry sends nothing. The field is cleared only
            // when the server accepts the new list.
            TextButton(onClick = {
                val adresse = autreEmail.value.trim()
                if (adresse.isNotEmpty()) lancer(enCoursEmail) {
                    Trouvable.declarerEmails(e.emails + adresse).onSuccess { onEtat(it); autreEmail.value = "" }
                        .onFailure { erreur.value = messageRefusTrouvable(ctx, it) }
                    enCoursEmail.value = false
                }
            }, content = Libelles.ajouterLabel)
        }
    }
}
