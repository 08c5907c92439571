/*
 * Renders a modal bottom sheet where a band's usage link can be created, shared, regenerated or
 * revoked, and where pending join requests can be accepted or refused. LienBandeSheet keeps all
 * screen state locally and reloads it through its inner relire function, which merges the server's
 * link info with the settings this device remembered through MemoireLienBande for the same code.
 * Each create, regenerate, revoke or request action runs in the sheet's coroutine scope and then
 * calls relire, so the sheet shows what the server now reports; any thrown error becomes a message
 * through echec. Reglages and Puce are stateless pickers whose choices flow back into the sheet
 * through callbacks and are sent to the server only by creerLien.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.EtatLienBande
import fr.fendaro.togezer.data.bandes.LienBande
import fr.fendaro.togezer.data.bandes.MemoireLienBande
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch

/**
 * Gestion du lien d'usage d'une bande : création avec ses réglages, partage, régénération,
 * révocation, et traitement des demandes d'adhésion en attente.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LienBandeSheet(bande: BandeUI, onDismiss: () -> Unit) {
    // contexte serves both string lookups and MemoireLienBande, and the launched coroutines
    // capture it, so they keep using the same Context after the click that started them.
    val contexte = LocalContext.current
    // This scope is tied to the sheet's composition, so coroutines started from the button
    // handlers are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The first locale of the current configuration is used only to format the link's expiry date.
    val locale = LocalConfiguration.current.locales[0]

    // This stays true until the first relire finishes. Later reloads never set it back, so the
    // current content stays visible while they run instead of flashing a spinner.
    var chargement by remember { mutableStateOf(true) }
    var lienCode by remember { mutableStateOf<String?>(null) }
    // Holds the server's description of the active link. It is null when there is no code or when
    // the lookup fails, because relire uses getOrNull.
    var infoLien by remember { mutableStateOf<BandesUsageApi.InfoLien?>(null) }
    // Holds the settings saved on this device for the current code. It is null when the band has
    // no active code or nothing was remembered for that code.
    var retenu by remember { mutableStateOf<MemoireLienBande.Retenu?>(null) }
    // One busy flag is shared by create, regenerate and revoke, so at most one of these runs at a
    // time.
    var creation by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // These are the defaults shown before any choice. 50 and 30 are among the chip values in
    // Reglages, so one chip in each row starts selected.
    var plafond by remember { mutableStateOf(50) }
    var joursValidite by remember { mutableStateOf(30) }
    var validationRequise by remember { mutableStateOf(false) }
    // A failed fetch yields an empty list here, which hides the whole requests section rather than
    // showing an error.
    var demandes by remember { mutableStateOf<List<BandesUsageApi.Demande>>(emptyList()) }
    // Holds the uids of requests whose accept or refuse call is in flight. Using a set lets
    // several rows be processed at once, each with its own spinner.
    var traitements by remember { mutableStateOf(setOf<String>()) }

    // Everything is keyed by the active code that lienActifDe returns. When it returns null,
    // retenu and infoLien also become null, and the sheet falls into the creation branch.
    suspend fun relire() {
        val code = BandesUsageApi.lienActifDe(bande.id)
        lienCode = code
        retenu = code?.let { MemoireLienBande.retenu(contexte, it) }
        infoLien = code?.let { BandesUsageApi.infoLien(it).getOrNull() }
        // Local settings overwrite the pickers only when they exist. A stored cap of 0 or less
        // leaves the current cap (50 at first), so a chip stays selected.
        if (retenu != null) {
            if (retenu!!.plafond > 0) { plafond = retenu!!.plafond }
            validationRequise = retenu!!.validationRequise
        }
        // This runs after the local value, so the server can only turn the switch on. Local false
        // with server true gives true, and local true with server false stays true.
        if (infoLien?.validationRequise == true) { validationRequise = true }
        // Requests are fetched for the band, not for the code, so they load even when there is no
        // active link.
        demandes = BandesUsageApi.demandes(bande.id).getOrDefault(emptyList())
        // Loading is cleared last, so on the first open the spinner covers the link lookup, the
        // local memory and the requests together.
        chargement = false
    }

    // The effect is keyed on the band id, so the sheet reloads if it is recomposed for another
    // band without leaving composition.
    LaunchedEffect(bande.id) { relire() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = SurfaceDark,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.bande_lien_titre, bande.name),
                color = OnBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )

            // Holds the last text produced by echec. Nothing here resets it, so it stays shown
            // after later successful actions.
            message?.let {
                Text(it, color = TogezerMint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

            when {
                // Branch order matters: the loading spinner wins, then a missing code shows the
                // creation form, and only otherwise is the existing link shown.
                chargement -> CircularProgressIndicator(
                    color = TogezerViolet, strokeWidth = 2.dp, modifier = Modifier.size(22.dp),
                )

                lienCode == null -> {
                    Text(
                        stringResource(R.string.bande_lien_explication),
                        color = OnSurfaceMuted, fontSize = 13.sp,
                    )
                    // These pickers edit the same state as the ones under an existing link, and
                    // their values are what creerLien receives.
                    Reglages(
                        plafond = plafond, onPlafond = { plafond = it },
                        jours = joursValidite, onJours = { joursValidite = it },
                        validationRequise = validationRequise, onValidation = { validationRequise = it },
                    )
                    // Creation is disabled while any action is busy or when the band is not
                    // active.
                    Button(
                        onClick = {
                            if (!creation) {
                                // The flag is set before launching and also checked inside
                                // onClick, so a second tap arriving before recomposition disables
                                // the button cannot start a second creation.
                                creation = true
                                scope.launch {
                                    try {
                                        val nouveau = BandesUsageApi.creerLien(
                                            bande.id, plafond, joursValidite, validationRequise,
                                        ).getOrThrow()
                                        // The cap is remembered as null when it is not positive.
                                        // The expiry comes from the server's answer rather than
                                        // from joursValidite, so local memory matches what the
                                        // server set.
                                        MemoireLienBande.memoriser(
                                            contexte, nouveau.code,
                                            if (plafond <= 0) null else plafond, nouveau.expireLe,
                                            validationRequise,
                                        )
                                        // The reload reads the new code back from the server,
                                        // which moves the sheet into the existing-link branch.
                                        relire()
                                    } catch (erreur: Throwable) {
                                        // On failure the chosen settings stay in state, so the
                                        // user can retry with the same values after reading the
                                        // message.
                                        message = echec(contexte, erreur)
                                    } finally {
                                        // Clearing the flag in finally re-enables the buttons
                                        // after both success and failure.
                                        creation = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .testTag("LienBandeSheet.btn.creer"),
                        enabled = !creation && bande.actif,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                    ) {
                        // While any busy action runs, the label is replaced by a small white
                        // spinner sized to fit inside the button.
                        if (creation) {
                            CircularProgressIndicator(
                                color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(18.dp),
                            )
                        } else {
                            Text(stringResource(R.string.bande_lien_creer), fontWeight = FontWeight.Bold)
                        }
                    }
                }

                else -> {
                    // The code is non-null here because the previous branch handles a null code.
                    val code = lienCode!!
                    // The full link built from the code is both displayed and inserted into the
                    // share text.
                    val cettePageLien = LienBande.lien(code)
                    Text(
                        cettePageLien,
                        color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.05f))
                            .padding(12.dp),
                    )
                    // Without server info the link is treated as alive, so a failed info lookup
                    // still shows places and settings instead of an error.
                    val etat = infoLien?.etat ?: EtatLienBande.VIVANT
                    // Example: if the server reports 12 places left, 12 is shown. If there is no
                    // server info and the remembered cap is 100, 100 is shown. With neither, 0
                    // goes through the plural resource.
                    if (etat.vivant) {
                        // Places restantes selon le serveur, sinon le plafond retenu localement.
                        val placesRestantes = infoLien?.placesRestantes ?: retenu?.plafond ?: 0
                        // The expiry comes only from local memory. When echeance is null, only the
                        // places line is shown.
                        val echeance = LienBande.echeance(retenu?.expireLe, locale)
                        Text(
                            if (echeance != null) {
                                stringResource(
                                    R.string.bande_lien_places_et_echeance,
                                    pluralStringResource(R.plurals.bande_lien_places, placesRestantes, placesRestantes),
                                    echeance,
                                )
                            } else {
                                pluralStringResource(R.plurals.bande_lien_places, placesRestantes, placesRestantes)
                            },
                            color = OnSurfaceMuted, fontSize = 13.sp,
                        )
                        // The approval note appears when either the server or the local memory
                        // says approval is required.
                        if (infoLien?.validationRequise == true || retenu?.validationRequise == true) {
                            Text(
                                stringResource(R.string.bande_lien_accord_exige),
                                color = TogezerMint, fontSize = 12.sp,
                            )
                        }
                    } else {
                        // A dead link shows its reason in the error colour, or no text when its
                        // state carries no reason.
                        etat.motif?.let {
                            Text(stringResource(it), color = Error, fontSize = 13.sp)
                        }
                    }
                    Text(
                        stringResource(R.string.bande_lien_prochain),
                        color = OnSurfaceMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                    // Under an existing link, these settings affect only the next link, which the
                    // regenerate button creates.
                    Reglages(
                        plafond = plafond, onPlafond = { plafond = it },
                        jours = joursValidite, onJours = { joursValidite = it },
                        validationRequise = validationRequise, onValidation = { validationRequise = it },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sharing builds a plain-text ACTION_SEND wrapped in the system chooser.
                        // Nothing is sent to the server.
                        Button(
                            onClick = {
                                val texte = contexte.getString(R.string.bande_lien_partage_texte, bande.name, cettePageLien)
                                val envoi = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, texte)
                                }
                                contexte.startActivity(
                                    Intent.createChooser(envoi, contexte.getString(R.string.bande_lien_partager)),
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .testTag("LienBandeSheet.btn.partager"),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                        ) { Text(stringResource(R.string.bande_lien_partager)) }

                        TextButton(
                            onClick = {
                                if (!creation) {
                                    // This uses the same busy flag as creation and revocation, so
                                    // the three actions block one another.
                                    creation = true
                                    scope.launch {
                                        try {
                                            // Régénérer = révoquer l'ancien lien puis en créer un
                                            // nouveau avec les réglages choisis.
                                            BandesUsageApi.revoquerLien(bande.id).getOrThrow()
                                            // The old code's remembered settings are dropped only
                                            // after revocation succeeded. The new code gets its
                                            // own entry once creerLien answers.
                                            MemoireLienBande.supprimer(contexte, code)
                                            val nouveau = BandesUsageApi.creerLien(
                                                bande.id, plafond, joursValidite, validationRequise,
                                            ).getOrThrow()
                                            MemoireLienBande.memoriser(
                                                contexte, nouveau.code,
                                                if (plafond <= 0) null else plafond, nouveau.expireLe,
                                                validationRequise,
                                            )
                                            relire()
                                        } catch (erreur: Throwable) {
                                            // Whichever step throws, revocation or creation, ends
                                            // here. Later steps are skipped, and the same message
                                            // mapping as creation is used.
                                            message = echec(contexte, erreur)
                                        } finally {
                                            creation = false
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.testTag("LienBandeSheet.btn.regenerer"),
                            enabled = !creation && bande.actif,
                            content = regenererLabel,
                        )
                    }
                    // Unlike create and regenerate, revocation is not gated on bande.actif. It
                    // only waits for the busy flag.
                    TextButton(
                        onClick = {
                            if (!creation) {
                                creation = true
                                scope.launch {
                                    try {
                                        BandesUsageApi.revoquerLien(bande.id).getOrThrow()
                                        MemoireLienBande.supprimer(contexte, code)
                                        // After revocation, relire shows whatever active code the
                                        // server now reports, along with the refreshed requests.
                                        relire()
                                    } catch (erreur: Throwable) {
                                        message = echec(contexte, erreur)
                                    } finally {
                                        creation = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("LienBandeSheet.btn.revoquer"),
                        enabled = !creation,
                        content = revoquerLabel,
                    )
                }
            }

            // The requests section is independent of the link branch above, so it also appears
            // under the creation form.
            if (demandes.isNotEmpty()) {
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                Text(
                    stringResource(R.string.bande_demandes_titre),
                    color = OnBackground, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                // Each request is shown as one row, keyed by its uid for the busy state.
                for (demande in demandes) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.05f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            demande.nom,
                            color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // While a request is being processed, its row shows a spinner instead of
                        // both buttons, so neither action can be sent twice for it.
                        if (traitements.contains(demande.uid)) {
                            CircularProgressIndicator(
                                color = TogezerViolet, strokeWidth = 2.dp, modifier = Modifier.size(18.dp),
                            )
                        } else {
                            // The uid is added before launching and removed in finally, so the
                            // buttons return after success or failure. The call receives the
                            // action string "accepter".
                            TextButton(onClick = {
                                traitements = traitements + demande.uid
                                scope.launch {
                                    try {
                                        BandesUsageApi.traiterDemande(bande.id, demande.uid, "accepter")
                                        relire()
                                    } catch (erreur: Throwable) {
                                        message = echec(contexte, erreur)
                                    } finally {
                                        traitements = traitements - demande.uid
                                    }
                                }
                            }) { Text(stringResource(R.string.bande_demande_acceptee)) }
                            // This follows the same flow as accepting, with the action string
                            // "refuser" and a reload once the call returns.
                            TextButton(onClick = {
                                traitements = traitements + demande.uid
                                scope.launch {
                                    try {
                                        BandesUsageApi.traiterDemande(bande.id, demande.uid, "refuser")
                                        relire()
                                    } catch (erreur: Throwable) {
                                        message = echec(contexte, erreur)
                                    } finally {
                                        traitements = traitements - demande.uid
                                    }
                                }
                            }) { Text(stringResource(R.string.bande_demande_refusee)) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Stateless settings form: it shows the caller's values and reports each choice through the
 * callbacks, leaving all state to LienBandeSheet.
 */
@Composable
private fun Reglages(
    plafond: Int,
    onPlafond: (Int) -> Unit,
    jours: Int,
    onJours: (Int) -> Unit,
    validationRequise: Boolean,
    onValidation: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.bande_lien_plafond), color = OnSurfaceMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The cap choices are fixed. A current value outside them, such as a remembered cap of
            // 75, leaves no chip in the row selected.
            listOf(20, 50, 100, 500).forEach { valeur ->
                Puce(
                    texte = valeur.toString(),
                    choisie = plafond == valeur,
                    onClick = { onPlafond(valeur) },
                )
            }
        }
        Text(stringResource(R.string.bande_lien_validite), color = OnSurfaceMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The validity choices are in days and labelled with a plural resource. 30 matches the
            // sheet's default.
            listOf(7, 30, 90, 180).forEach { valeur ->
                Puce(
                    texte = pluralStringResource(R.plurals.bande_lien_jours, valeur, valeur),
                    choisie = jours == valeur,
                    onClick = { onJours(valeur) },
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.bande_lien_exiger_accord),
                    color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.bande_lien_exiger_accord_detail),
                    color = OnSurfaceMuted, fontSize = 12.sp,
                )
            }
            // The switch passes its new value straight to onValidation and keeps no state of its
            // own.
            Switch(
                checked = validationRequise,
                onCheckedChange = onValidation,
                modifier = Modifier.testTag("LienBandeSheet.switch.validation"),
            )
        }
    }
}

/**
 * Selectable chip built from Text. Clip comes before background so the colour follows the rounded
 * shape, and clickable comes before padding so the padding is part of the tap area.
 */
@Composable
private fun Puce(texte: String, choisie: Boolean, onClick: () -> Unit) {
    Text(
        texte,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (choisie) TogezerViolet.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.05f),
            )
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (choisie) Color.White else OnSurfaceMuted,
        fontSize = 13.sp,
        fontWeight = if (choisie) FontWeight.Bold else FontWeight.Normal,
    )
}

// Sans code HTTP (pas une ApiException), l'échec est traité comme un problème de réseau.
internal fun echec(contexte: Context, erreur: Throwable): String = when ((erreur as? ApiException)?.code) {
    // Example: status 409 gives the inactive-band text, 404 the unknown-link text and 403 the
    // admin-only text. Any other status, such as 500, falls to the generic failure text.
    409 -> contexte.getString(R.string.bande_lien_motif_inactive)
    404 -> contexte.getString(R.string.bande_lien_motif_inconnu)
    403 -> contexte.getString(R.string.bande_lien_reserve_admin)
    null -> contexte.getString(R.string.inbox_invitation_reseau)
    else -> contexte.getString(R.string.bande_lien_echec)
}
