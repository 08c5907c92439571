package fr.fendaro.togezer.features.plans

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.plans.launchPlanDraft
import fr.fendaro.togezer.data.plans.saveToFirestore
import fr.fendaro.togezer.features.extra.jalon
import fr.fendaro.togezer.model.PlanDraft

internal suspend fun launchDraft(
    draft: PlanDraft,
    ctxLocal: Context,
    showPlanComposer: MutableState<Boolean>,
    petalsDraft: MutableState<PlanDraft?>,
) {
    try {
        // A draft not yet tied to an event is saved first to get its id.
        val eventId = draft.editingEventID ?: draft.saveToFirestore().also { ctxLocal.jalon { triggerFirstEvent() } }
        val success = launchPlanDraft(eventId)
        // A false result keeps the composer open with the draft intact, the same as a thrown
        // error.
        if (success) {
            Toast.makeText(ctxLocal, "🚀 Plan lancé !", Toast.LENGTH_SHORT).show()
            showPlanComposer.value = false
            petalsDraft.value = null
        } else {
            Toast.makeText(ctxLocal, "Erreur lors du lancement", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Log.e("PlansScreen", "🟥 Launch failed", e)
        Toast.makeText(ctxLocal, "Erreur : ${e.message}", Toast.LENGTH_LONG).show()
    }
}
