/*
 * Creates an invitation link for the band and stores it locally, or shows an error message if
 * creation fails. The member cap, day count and validation flag are read from the UI state, and
 * creation goes through BandesUsageApi. The link state is then reloaded with relire on either
 * outcome, and only after that does enCours go back to false.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.MemoireLienBande

/** Crée un nouveau lien pour la bande, le retient, puis relit l'état du lien. */
internal suspend fun creerLienBande(
    ui: BandeUI,
    plafond: MutableState<Int>,
    jours: MutableState<Int>,
    validationRequise: MutableState<Boolean>,
    ctx: Context,
    message: MutableState<String?>,
    code: MutableState<String?>,
    retenu: MutableState<MemoireLienBande.Retenu?>,
    info: MutableState<BandesUsageApi.InfoLien?>,
    demandes: MutableState<List<BandesUsageApi.Demande>>,
    chargement: MutableState<Boolean>,
    enCours: MutableState<Boolean>,
) {
    // The three settings are read once, before the suspending call, so any edit made while the
    // request is in flight does not change what is sent.
    val maxMembres = plafond.value
    val nbJours = jours.value
    val valider = validationRequise.value
    val resultat = BandesUsageApi.creerLien(ui.id, maxMembres, nbJours, valider)
    resultat.onSuccess { cree ->
        MemoireLienBande.retenir(ctx, cree)
        // A success clears any earlier error text.
        message.value = null
    }
    // Success and failure are exclusive, so message ends up either null or holding the text built
    // by echec.
    resultat.exceptionOrNull()?.let { message.value = echec(ctx, it) }
    // The reload runs on both outcomes, so the shown link state matches the server even after a
    // failure.
    relire(ui, code, ctx, retenu, info, plafond, validationRequise, demandes, chargement)
    // The busy flag is cleared only after the reload has finished, so it also covers the refresh.
    enCours.value = false
}
