/*
 * Asks the server to leave the band and stores a localized message describing the outcome in
 * issueDepart for the caller to read. The scope argument is not used, so the work runs in the
 * calling coroutine.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.tchatgz.BandesApi
import kotlinx.coroutines.CoroutineScope

/**
 * Action « quitter » la bande : le serveur renvoie le statut
 * (faite / transmise / désactivée) ; le texte de confirmation
 * reflète l'issue.
 */
class QuitterBande(
    private val bande: BandeDuPanneau,
    private val context: Context,
    private val issueDepart: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
    val resultat = BandesApi.quitter(bande.id)
    issueDepart.value = if (resultat.isSuccess) {
        // Any status other than the two named ones, including unknown values, gives the "done"
        // message.
        when (resultat.getOrThrow().statut) {
            "transmise" -> context.getString(R.string.panneau_bande_quitter_transmise, bande.nom)
            "desactivee" -> context.getString(R.string.panneau_bande_quitter_desactivee, bande.nom)
            else -> context.getString(R.string.panneau_bande_quitter_faite, bande.nom)
        }
    } else {
        // Every failed call gets this single message, which does not include the band name.
        context.getString(R.string.panneau_bande_quitter_echec)
    }
}
}
