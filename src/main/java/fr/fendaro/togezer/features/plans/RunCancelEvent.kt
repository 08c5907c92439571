package fr.fendaro.togezer.features.plans

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.plans.IssueAnnulation
import fr.fendaro.togezer.data.plans.cancelEvent
import fr.fendaro.togezer.model.PlanDraft

/**
 * Annule l'événement avec la raison saisie et le titre du `draft`.
 *
 * Sauf en cas d'échec, le `draft` passe en `suspended` avec la raison (ou `null`
 * si elle est vide) et la raison saisie est vidée. Le message correspondant à
 * l'issue s'affiche ensuite dans une Toast.
 */
internal suspend fun runCancelEvent(
  eid: String,
  isEN: Boolean,
  cancelReason: MutableState<String>,
  draft: MutableState<PlanDraft>,
  contexte: Context,
) {
  // The reason and title are read before the call, so edits made while it runs are not sent.
  val issue = cancelEvent(eid, cancelReason.value, draft.value.title)
  if (issue != IssueAnnulation.ECHEC) {
    // Any outcome other than failure counts as cancelled; a blank reason is stored as null, not as
    // an empty string.
    draft.value =
        draft.value.copy(
            isCancelled = true,
            cancelReason = cancelReason.value.takeIf { it.isNotBlank() },
        )
    // Cleared only after the copy above, which still needs the typed reason.
    cancelReason.value = ""
  }
  texteIssueAnnulation(issue, isEN)?.let { msg ->
    Toast.makeText(contexte, msg, Toast.LENGTH_LONG).show()
  }
}
