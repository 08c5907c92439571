/*
 * Creates a new invite link for a band from the limit, duration and approval values in the screen
 * state. On success it replaces the locally remembered link with the returned one and shows a
 * confirmation. Success or failure, it then reloads through relire and only afterwards clears
 * enVol.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.MemoireLienBande

/** Crée un nouveau lien, remplace le code retenu en local, puis relit tout. */
private suspend fun regenererLien(
    bande: BandeUI,
    validationRequise: MutableState<Boolean>,
    ctx: Context,
    activite: String,
    plafond: MutableState<Int>,
    jours: MutableState<Int>,
    enVol: MutableState<Boolean>,
    message: MutableState<String?>,
    info: MutableState<BandesUsageApi.InfoLien?>,
    code: MutableState<String?>,
    retenu: MutableState<MemoireLienBande.Retenu?>,
    demandes: MutableState<List<BandesUsageApi.Demande>>,
    charge: MutableState<Boolean>,
) {
    val cree = BandesUsageApi.creerLien(
        bande.id, plafond.value, jours.value, validationRequise.value,
    )
    cree.onSuccess {
        MemoireLienBande.oublier(ctx, activite)
        MemoireLienBande.retenir(ctx, it)
        message.value = ctx.getString(R.string.bande_lien_regenere)
    }.onFailure { message.value = echec(ctx, it) }
    // Runs on failure too, so the shown link state follows the server either way.
    relire(bande, code, ctx, retenu, info, plafond, validationRequise, demandes, charge)
    enVol.value = false
}
