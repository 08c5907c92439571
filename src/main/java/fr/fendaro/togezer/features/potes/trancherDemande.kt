/*
 * Refuses one pending join request by calling trancher with false and shows any failure through
 * echec. It then drops the request's uid from demandesEnVol and reloads through relire, whether or
 * not the call succeeded.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.MemoireLienBande

/** Refuse une inscription en attente. */
private suspend fun trancherDemande(
    bande: BandeUI,
    demande: BandesUsageApi.Demande,
    ctx: Context,
    plafond: MutableState<Int>,
    validationRequise: MutableState<Boolean>,
    message: MutableState<String?>,
    demandes: MutableState<List<BandesUsageApi.Demande>>,
    charge: MutableState<Boolean>,
    info: MutableState<BandesUsageApi.InfoLien?>,
    code: MutableState<String?>,
    retenu: MutableState<MemoireLienBande.Retenu?>,
    demandesEnVol: MutableState<Set<String>>,
) {
    BandesUsageApi.trancher(bande.id, demande.uid, false)
        .onFailure { message.value = echec(ctx, it) }
    // Removing a uid that is not in the set leaves the set unchanged, so a repeated call does no
    // harm here.
    demandesEnVol.value = demandesEnVol.value - demande.uid
    relire(bande, code, ctx, retenu, info, plafond, validationRequise, demandes, charge)
}
