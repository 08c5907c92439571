/*
 * Revokes a band's invite link on the server and, only on success, forgets the locally remembered
 * code for this activity and shows a confirmation, while a failure shows the text from echec. Both
 * cases then reload through relire, and enVol is cleared last.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.bandes.BandesUsageApi
import fr.fendaro.togezer.data.bandes.MemoireLienBande

/** Révoque le lien : oublie le code en local en cas de succès puis relit. */
private suspend fun revoquerLien(
    bande: BandeUI,
    enVol: MutableState<Boolean>,
    ctx: Context,
    activite: String,
    plafond: MutableState<Int>,
    validationRequise: MutableState<Boolean>,
    message: MutableState<String?>,
    info: MutableState<BandesUsageApi.InfoLien?>,
    code: MutableState<String?>,
    retenu: MutableState<MemoireLienBande.Retenu?>,
    demandes: MutableState<List<BandesUsageApi.Demande>>,
    charge: MutableState<Boolean>,
) {
    val sup = BandesUsageApi.revoquerLien(bande.id)
    sup.onSuccess {
        MemoireLienBande.oublier(ctx, activite)
        message.value = ctx.getString(R.string.bande_lien_revoque)
    }.onFailure { message.value = echec(ctx, it) }
    relire(bande, code, ctx, retenu, info, plafond, validationRequise, demandes, charge)
    // Cleared only after the reload returns, so the action stays marked busy meanwhile.
    enVol.value = false
}
