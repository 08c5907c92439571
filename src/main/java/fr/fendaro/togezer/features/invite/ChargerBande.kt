/*
 * Loads a band's members into the selector's selection, shows a note naming the band when none
 * were added, then clears the in-progress marker.
 */
package fr.fendaro.togezer.features.invite

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R

/** Charge les membres d'une bande dans la sélection. */
private suspend fun chargerBande(
    b: BandesDestinataires.Bande,
    uid: String,
    modele: SelecteurDestinatairesModele,
    context: Context,
    note: MutableState<String?>,
    enCours: MutableState<String?>,
) {
    val membres = BandesDestinataires.membres(b, uid)
    val ajoutes = modele.ajouterALaSelection(membres)
    Log.d("Selecteur", "🟦 bande ${b.nom} : ${membres.size} membre(s), $ajoutes ajoute(s) a la selection")
    // Zero when every member was already there, already selected, or the band yields nobody.
    if (ajoutes == 0) {
        note.value = context.getString(R.string.selecteur_bandes_personne, b.nom)
    }
    enCours.value = null
}
