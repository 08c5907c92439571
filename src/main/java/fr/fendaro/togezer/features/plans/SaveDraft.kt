package fr.fendaro.togezer.features.plans

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.plans.saveToFirestore
import fr.fendaro.togezer.features.extra.jalon
import fr.fendaro.togezer.model.PlanDraft

internal suspend fun saveDraft(
    draft: PlanDraft,
    ctxLocal: Context,
    showPlanComposer: MutableState<Boolean>,
    petalsDraft: MutableState<PlanDraft?>,
) {
    try {
        val savedId = draft.saveToFirestore()
        Log.d("PlansScreen", "🟩 PlanComposer sauve : $savedId")
        Toast.makeText(ctxLocal, "Plan sauvegardé (${draft.blocs.size} blocs)", Toast.LENGTH_SHORT).show()
        if (draft.editingEventID == null) ctxLocal.jalon { triggerFirstEvent() }
        // The composer closes and the draft clears only after a successful save; on failure both
        // stay so the user can retry.
        showPlanComposer.value = false
        petalsDraft.value = null
    } catch (e: Exception) {
        Log.e("PlansScreen", "🟥 PlanComposer save failed", e)
        Toast.makeText(ctxLocal, "Erreur : ${e.message}", Toast.LENGTH_LONG).show()
    }
}
