package fr.fendaro.togezer.features.plans

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.plans.IssueAnnulation
import fr.fendaro.togezer.data.plans.deleteEventPermanently
import fr.fendaro.togezer.model.PlanDraft

/**
 * Supprime définitivement l'événement avec la raison saisie et le titre du
 * `draft`. À la réussite, on vide la raison et on ferme l'écran (callback
 * [onCancel]).
 */
internal suspend fun runDeleteEventPermanently(
  eid: String,
  onCancel: () -> Unit,
  isEN: Boolean,
  cancelReason: MutableState<String>,
  draft: MutableState<PlanDraft>,
  contexte: Context,
) {
  // Uses the same outcome type as cancellation, so a non-failure result may still leave the event
  // in place.
  val issue =
      deleteEventPermanently(
          eid,
          cancelReason.value,
          draft.value.title,
      )
  when (issue) {
    // Only a full deletion clears the reason and closes the screen; onCancel runs before the
    // message is shown.
    IssueAnnulation.FAIT -> {
      cancelReason.value = ""
      onCancel()
    }
    // On failure the draft and the typed reason stay as they were, so the user can retry.
    IssueAnnulation.ECHEC -> {
      // Rien ne change localement : le message d'échec ci-dessous suffit.
    }
    else -> {
      // L'événement n'est pas supprimé : on le marque suspendu avec la raison.
      draft.value =
          draft.value.copy(
              isCancelled = true,
              cancelReason = cancelReason.value.takeIf { it.isNotBlank() },
          )
    }
  }
  // The message is built for every outcome, including success; a null text means no message is
  // shown.
  texteIssueAnnulation(issue, isEN)?.let { msg ->
    Toast.makeText(contexte, msg, Toast.LENGTH_LONG).show()
  }
}
