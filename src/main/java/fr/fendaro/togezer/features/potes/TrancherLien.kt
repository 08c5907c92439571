/*
 * Accepts a join request received through a band's link, then refreshes the link state. On failure
 * an error message is shown, while a success leaves message unchanged. The request's uid is
 * removed from the in-flight set whatever the outcome.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.MemoireLienBande

/** Accepte une demande reçue par le lien, puis relit l'état du lien. */
internal suspend fun trancherLien(
    ui: BandeUI,
    demande: BandesUsageApi.Demande,
    ctx: Context,
    message: MutableState<String?>,
    enVol: MutableState<Set<String>>,
    code: MutableState<String?>,
    retenu: MutableState<MemoireLienBande.Retenu?>,
    info: MutableState<BandesUsageApi.InfoLien?>,
    demandes: MutableState<List<BandesUsageApi.Demande>>,
    chargement: MutableState<Boolean>,
    plafond: MutableState<Int>,
    validationRequise: MutableState<Boolean>,
) {
    // The decision is always passed as true, so this path only ever accepts.
    val resultat = BandesUsageApi.trancher(ui.id, demande.uid, true)
    resultat.exceptionOrNull()?.let { message.value = echec(ctx, it) }
    // Assigning a new set, rather than changing the old one, lets observers of enVol see that the
    // uid is no longer pending.
    enVol.value = enVol.value - demande.uid
    // The reload happens after both outcomes, so the request list reflects the server's answer.
    relire(ui, code, ctx, retenu, info, plafond, validationRequise, demandes, chargement)
}
