/*
 * Loads a band's active link into the caller's Compose states in order: local memory first, then
 * server info, then pending requests, and finally clears the loading flag.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.MemoireLienBande

/** Relit l'état du lien actif de la bande (mémoire locale, infos serveur, demandes), comme la feuille. */
internal suspend fun relire(
    bande: BandeUI,
    code: MutableState<String?>,
    ctx: Context,
    retenu: MutableState<MemoireLienBande.Retenu?>,
    info: MutableState<BandesUsageApi.InfoLien?>,
    plafond: MutableState<Int>,
    validationRequise: MutableState<Boolean>,
    demandes: MutableState<List<BandesUsageApi.Demande>>,
    chargement: MutableState<Boolean>,
) {
    val actif = BandesUsageApi.lienActifDe(bande.id)
    code.value = actif
    retenu.value = actif?.let { MemoireLienBande.retenu(ctx, it) }
    info.value = actif?.let { BandesUsageApi.infoLien(it).getOrNull() }
    retenu.value?.let { r ->
        if (r.plafond > 0) plafond.value = r.plafond
        validationRequise.value = r.validationRequise
    }
    // The server can only switch validation on; a false or missing server value keeps what local
    // memory set.
    if (info.value?.validationRequise == true) validationRequise.value = true
    // A failed request gives an empty list rather than an error.
    demandes.value = BandesUsageApi.demandes(bande.id).getOrDefault(emptyList())
    chargement.value = false
}
