/*
 * Saves an express event draft to Firestore. On success it logs the first 8 characters of the new
 * id and clears the express group state. On any exception it logs the message and shows a long
 * failure Toast, leaving that state set.
 */
package fr.fendaro.togezer.features.potes

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.plans.saveToFirestore
import fr.fendaro.togezer.model.PlanDraft

/** Express event save: log + reset expressBande + Toast on failure. */
suspend fun saveExpressEvent(
    draft: PlanDraft,
    bande: BandeUI,
    ctxExpress: Context,
    expressBande: MutableState<BandeUI?>,
) {
    try {
        val id = draft.saveToFirestore()
        Log.d("PotesScreen", "🟩 evenement express ${id.take(8)} avec ${bande.name}")
        // Reached only when the save did not throw.
        expressBande.value = null
    } catch (e: Exception) {
        Log.e("PotesScreen", "🟥 evenement express : ${e.message}")
        Toast.makeText(ctxExpress, ctxExpress.getString(R.string.composer_invites_echec), Toast.LENGTH_LONG).show()
    }
}
